package brs.props;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings from a properties file. A key that the file leaves out takes its default
 * from Props.
 */
public class PropertyService {
    private final Properties properties = new Properties();

    public PropertyService(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
    }

    public String getString(Props prop) {
        return properties.getProperty(prop.getName(), prop.getDefaultValue()).trim();
    }

    public int getInt(Props prop) {
        return Integer.parseInt(getString(prop));
    }

    public boolean getBoolean(Props prop) {
        return Boolean.parseBoolean(getString(prop));
    }
}
