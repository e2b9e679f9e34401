// Stand-in for the Bukkit configuration API (InvalidConfigurationException), written from
// VRXClans' calls on SnakeYAML; not the real API.
package org.bukkit.configuration;

/** The text could not be read as a configuration (bad YAML, or its top level is not a map). */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
