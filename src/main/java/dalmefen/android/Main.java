package dalmefen.android;

import android.app.Application;

import dalmefen.xmpp.XmppRest;

import org.jivesoftware.smackx.ConfigureProviderManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

/** Application D.Lite */
public class Main extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    ConfigureProviderManager.configureProviderManager();
    new XmppRest(); // Ensure that static initialization is done once
    ServiceDiscoveryManager.getIdentityName(); // Force l'initialisation statique
  }

}
