package ${namespace};

public class ${classname} {
<#list fieldNames as field, key>
    public static final String ${field} = "${key?j_string}";
</#list>
}
