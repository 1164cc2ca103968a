// Stand-in for Jade's IPluginConfig (plugin options handed to providers; none are used here); not the real interface.
package snownee.jade.api.config;

public interface IPluginConfig {
}
