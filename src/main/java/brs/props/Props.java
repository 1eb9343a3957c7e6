/*
 * PropertyService returns a constant's default when the file lacks its key and then parses it as
 * its reader requires. Each default must therefore parse: WEB_PORT's "8125" goes through getInt
 * and AD_WEBSOCKET's "true" through getBoolean.
 */
package brs.props;

/**
 * The node's settings: each one's key in the properties file and its default.
 */
public enum Props {
    WEB_HOST("web.host", "127.0.0.1"),
    WEB_PORT("web.port", "8125"),
    A2A_ANTOR_PROVIDER("a2a.antorProvider", "false"),
    AD_WEBSOCKET("altdata.websocket", "true"),
    A2A_NEURON_DIR("a2a.neuronDir", "a2a/neurons"),
    A2A_CACHE_DIR("a2a.cacheDir", "a2a/cache"),
    A2A_FILE_RECORDS("a2a.fileRecords", "a2a/files.txt"),
    PHP_PATH("php.path", "php"),
    PHP_RESOURCE_PATH("php.resourcePath", "www"),
    /**
     * Empty means no PHP folder aliases, since ANNE skips entries without '='.
     */
    PHP_FOLDER_ALIASES("php.folderAliases", ""),
    ANNODE_MODE("node.annodeMode", "0"),
    NODE_SEEDS("node.seeds", ""),
    NODE_PEERS("node.peers", "");

    private final String name;
    private final String defaultValue;

    Props(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
