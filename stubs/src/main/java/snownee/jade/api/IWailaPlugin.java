// Stand-in for Jade's IWailaPlugin (a mod's plugin entry); not the real interface.
package snownee.jade.api;

public interface IWailaPlugin {
    void registerClient(IWailaClientRegistration registration);
}
