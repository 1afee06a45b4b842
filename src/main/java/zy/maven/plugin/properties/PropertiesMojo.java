/*
 * Generates a Java source file from a properties file during a Maven build. The goal reads the
 * file named by propertiesPath and turns each key into a camelCase field name mapped back to its
 * original key. It then renders the FreeMarker template Class.java.ftl with that map, the
 * namespace and a class name taken from the file name. Output goes to a directory made from
 * outputPath plus one level per namespace segment.
 */
package zy.maven.plugin.properties;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Settings;

/**
 * With requiresProject false the goal can also run outside a project directory.
 */
@Mojo(name = "properties_to_class", requiresProject = false)
public class PropertiesMojo extends AbstractMojo {

    public static final String DEFAULT_TARGET_ENCODING = "UTF-8";
    public static final String DEFAULT_TARGET_DIRECTORY = "target/generated-sources";
    public static final String DEFAULT_TARGET_PACKAGENAME = "zy.app.generated";

    public static final String VELOCITY_TEMPLATE = "/velocity.template.vm";

    /**
     * Resolved with new File, so a relative path is taken against the process working directory,
     * not basedir.
     */
    @Parameter(required = true)
    private String propertiesPath;

    @Parameter(defaultValue = DEFAULT_TARGET_DIRECTORY)
    private String outputPath;

    @Parameter(defaultValue = DEFAULT_TARGET_PACKAGENAME)
    private String namespace;

    @Parameter( defaultValue = "${session}", readonly = true )
    private MavenSession session;

    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;

    @Parameter( defaultValue = "${mojoExecution}", readonly = true )
    private MojoExecution mojo;

    @Parameter( defaultValue = "${plugin}", readonly = true )
    private PluginDescriptor plugin;

    @Parameter( defaultValue = "${settings}", readonly = true )
    private Settings settings;

    @Parameter(property = "project.basedir", defaultValue = "${project.basedir}")
    private File basedir;

    @Parameter( defaultValue = "${project.build.directory}", readonly = true )
    private File target;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {

        Configuration cfg = new Configuration(new Version("2.3.25"));
        // Templates are looked up on this plugin's classpath from its root, so Class.java.ftl must
        // be packaged at the jar root.
        cfg.setClassForTemplateLoading(this.getClass(), "/");
        cfg.setDefaultEncoding(DEFAULT_TARGET_ENCODING);

        File file = new File(propertiesPath);
        // For example "app.properties" becomes "appProperties" and then "AppProperties"; every
        // ".properties" in the name is replaced, not just a trailing one.
        String className = StringUtils.capitalize(file.getName().replace(".properties", "Properties"));

        // The trailing separator is needed because the namespace path is appended by plain string
        // concatenation.
        if (false == outputPath.endsWith(File.separator)) {
            outputPath += File.separator;
        }
        // Each dot in the namespace becomes a directory level, so "x.y" writes into
        // outputPath/x/y/.
        File javaFilePath = new File(outputPath + String.join(File.separator, namespace.split("\\.")), className + ".java");
        javaFilePath.getParentFile().mkdirs();

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // The output file is opened, and created or truncated, before the properties are
            // loaded.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(javaFilePath), DEFAULT_TARGET_ENCODING)) {
                Properties properties = new Properties();
                properties.load(fileInputStream);

                Enumeration<Object> keys = properties.keys();

                // camelCase field name -> original property key
                Map<String, String> fieldNames = new HashMap<>();

                while(keys.hasMoreElements()) {
                    String key = keys.nextElement().toString();
                    // For example "server.http.port" splits into "Server", "Http", "Port"; the
                    // whole first segment is then lowercased, so "myApp.url" gives "myappUrl". A
                    // key made only of dots splits into no segments, so get(0) throws.
                    List<String> items = Arrays.stream(key.split("\\.")).map(s -> StringUtils.capitalize(s)).collect(Collectors.toList());
                    items.set(0, items.get(0).toLowerCase());
                    // Keys that produce the same field name overwrite each other, and Hashtable
                    // key order decides which original key is kept.
                    fieldNames.put(String.join("", items), key);
                }

                // These three keys are the names the template reads.
                Map<String, Object> model = new HashMap<>();
                model.put("fieldNames", fieldNames);
                model.put("namespace", namespace);
                model.put("classname", className);

                Template template = cfg.getTemplate("Class.java.ftl", "utf-8");
                template.process(model, writer);

                getLog().info("export " + javaFilePath.getPath());
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, but both map to the
            // same MojoExecutionException, which Maven reports as a build error.
            throw new MojoExecutionException(e.getMessage(), e);
        } catch (IOException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        } catch (TemplateException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }

    }
}
