/*
 * Runs XJC with the -Xgwt-serializable switch on the example schema into a fresh temporary folder.
 * It then reads the generated Order and Line sources and checks that each one imports and
 * implements IsSerializable.
 */
package com.soltevo.common.jaxb.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.tools.xjc.Driver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs XJC with the plugin's switch on the example schema.
 */
public class GWTSerializablePluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void generatedClassesImplementIsSerializable() throws Exception {
        File out = folder.getRoot();
        // A return of 0 means XJC finished without error, and its messages go to standard output.
        assertEquals(0, Driver.run(new String[] {"-Xgwt-serializable", "-d", out.getPath(), "src/test/xsd/example.xsd"},
            System.out, System.out));
        for (String name : new String[] {"Order", "Line"}) {
            // The classes are read from the generated package folder under the output root.
            String source = new String(Files.readAllBytes(new File(out, "generated/" + name + ".java").toPath()),
                StandardCharsets.UTF_8);
            assertTrue(source, source.contains("import com.google.gwt.user.client.rpc.IsSerializable;"));
            assertTrue(source, source.contains(" implements IsSerializable"));
        }
    }
}
