/*
 * Tests that PropertiesMojo turns a properties file into a Java class holding one String constant
 * per key, and that a missing input fails the goal. Each test builds the mojo and fills its
 * private fields by reflection, then calls execute. The first test checks the package, class name
 * and constants in the generated source, then compiles it. The second test checks the exception
 * and that no source file appears.
 */
package zy.maven.plugin.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesMojoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The namespace "x.y" becomes both the package declaration and the x/y subdirectory under the
     * output folder.
     */
    private void execute(File properties, File output) throws Exception {
        PropertiesMojo mojo = new PropertiesMojo();
        set(mojo, "propertiesPath", properties.getPath());
        set(mojo, "outputPath", output.getPath());
        set(mojo, "namespace", "x.y");
        mojo.execute();
    }

    /**
     * getDeclaredField searches only the target's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void writesCompilableClassWithOneConstantPerKey() throws Exception {
        File properties = tmp.newFile("app.properties");
        // Example: the key db.max.size is expected as constant dbMaxSize, and app.properties
        // yields class AppProperties.
        Files.write(properties.toPath(), "db.max.size=10\nname=app\n".getBytes(StandardCharsets.ISO_8859_1));
        File output = tmp.newFolder("out");

        execute(properties, output);

        File java = new File(output, "x/y/AppProperties.java");
        String source = new String(Files.readAllBytes(java.toPath()), StandardCharsets.UTF_8);
        assertTrue(source, source.contains("package x.y;"));
        assertTrue(source, source.contains("public class AppProperties {"));
        assertTrue(source, source.contains("public static final String dbMaxSize = \"db.max.size\";"));
        assertTrue(source, source.contains("public static final String name = \"name\";"));
        // The compiler returns 0 on success; getSystemJavaCompiler returns null when no JDK is
        // present, which would throw here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, java.getPath()));
    }

    @Test
    public void missingPropertiesFileFailsAndWritesNothing() throws Exception {
        File output = tmp.newFolder("out");

        try {
            execute(new File(tmp.getRoot(), "missing.properties"), output);
            fail("a missing properties file must fail the goal");
        } catch (MojoExecutionException expected) {
        }
        assertFalse(new File(output, "x/y/MissingProperties.java").exists());
    }
}
