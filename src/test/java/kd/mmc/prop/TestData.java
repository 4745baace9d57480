package kd.mmc.prop;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.standin.Json;
import kd.bos.standin.Store;

/**
 * Fills the stand-in's store from a JSON resource of src/test/resources before a test.
 */
public class TestData {
    public static void load(String resource) {
        // The store is cleared first, so rows from an earlier test do not leak into this one.
        Store.clear();
        try (InputStream in = TestData.class.getResourceAsStream("/" + resource);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter reads the whole resource as one token.
            Json.load(scanner.useDelimiter("\\A").next());
        } catch (IOException e) {
            // Wraps IOException, including one from closing the stream, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
