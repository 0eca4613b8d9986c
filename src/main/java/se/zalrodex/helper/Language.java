package se.zalrodex.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * User texts from the language files in /language (en.properties is the default).
 */
public class Language {

    private final Properties texts = new Properties();

    /**
     * Loads the texts of sLanguage, English when that language has no file.
     */
    public void setLanguage(String sLanguage) {
        InputStream in = getClass().getResourceAsStream("/language/" + sLanguage + ".properties");
        if (in == null) {
            in = getClass().getResourceAsStream("/language/en.properties");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            texts.clear();
            texts.load(reader);
        } catch (IOException ex) {
            throw new IllegalStateException("Language file can't be read", ex);
        }
    }

    /**
     * @return the text of sKey, or sKey when it has none.
     */
    public String Return_Lang(String sKey) {
        return texts.getProperty(sKey, sKey);
    }
}
