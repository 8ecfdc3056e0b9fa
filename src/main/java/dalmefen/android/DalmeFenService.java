package dalmefen.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.android.features.AccelerationSensorFeature;
import dalmefen.android.features.GPSSensorFeature;
import dalmefen.android.features.GyroscopeSensorFeature;
import dalmefen.android.features.JoystickFeature;
import dalmefen.android.features.LightSensorFeature;
import dalmefen.android.features.NotificationFeature;
import dalmefen.android.features.PhoneFeature;
import dalmefen.android.features.PhotoFeature;
import dalmefen.android.features.SlideFeature;
import dalmefen.android.features.SmsFeature;
import dalmefen.android.features.ToggleFeature;
import dalmefen.android.features.VibratorFeature;
import dalmefen.android.widgets.AccelerationSensorAndroidFeature;
import dalmefen.android.widgets.AndroidFeature;
import dalmefen.android.widgets.AssociatedDalmeFenFeature;
import dalmefen.android.widgets.ButtonAndroidFeature;
import dalmefen.android.widgets.GPSSensorAndroidFeature;
import dalmefen.android.widgets.GyroscopeSensorAndroidFeature;
import dalmefen.android.widgets.JoystickAndroidFeature;
import dalmefen.android.widgets.LEDAndroidFeature;
import dalmefen.android.widgets.LightSensorAndroidFeature;
import dalmefen.android.widgets.MessageAndroidFeature;
import dalmefen.android.widgets.NotificationAndroidFeature;
import dalmefen.android.widgets.PhoneAndroidFeature;
import dalmefen.android.widgets.PhotoAndroidFeature;
import dalmefen.android.widgets.SlideAndroidFeature;
import dalmefen.android.widgets.SmsAndroidFeature;
import dalmefen.android.widgets.SwitchAndroidFeature;
import dalmefen.android.widgets.ToggleAndroidFeature;
import dalmefen.android.widgets.VibratorAndroidFeature;
import dalmefen.features.DalmeFenButtonFeature;
import dalmefen.features.DalmeFenCPUFeature;
import dalmefen.features.DalmeFenLEDFeature;
import dalmefen.features.DalmeFenMessageFeature;
import dalmefen.features.DalmeFenSwitchFeature;
import dalmefen.features.DalmeFenTimerFeature;
import dalmefen.xmpp.DalmeFenXMPPFactory;
import dalmefen.xmpp.DalmeFenXMPPHandler;
import dalmefen.xmpp.RequestDispatcher;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Gère une connexion XMPP et permet un accès pour des applications compatibles
 */
public class DalmeFenService extends Service implements DalmeFenConnection
{
	/**
	 * Un RequestDispatcher, s'occupe de répartir les messages reçus via XMPP
	 */
	RequestDispatcher dispatcher;

	/**
	 * Liste des classes des DalmeFenFeature gérées par le service
	 */
	private static HashSet<Class<? extends DalmeFenFeature>> dalmefenFeatures = new HashSet<Class<? extends DalmeFenFeature>>();

	/**
	 * Table qui permet de faire la correspondance entre une classe d'AndroidFeature et un identifiant joli
	 */
	private static HashMap<Class<? extends AndroidFeature>, Integer> androidFeatures;

	/**
	 * dalmefenFeatures is the full set of behaviours offered to the factory through
	 * DalmeFenFactoryListener.getFeatures.
	 */
	static
	{
		dalmefenFeatures.add(DalmeFenCPUFeature.class);
		dalmefenFeatures.add(DalmeFenTimerFeature.class);
		dalmefenFeatures.add(DalmeFenButtonFeature.class);
		dalmefenFeatures.add(DalmeFenLEDFeature.class);
		dalmefenFeatures.add(DalmeFenMessageFeature.class);
		dalmefenFeatures.add(LightSensorFeature.class);
		dalmefenFeatures.add(VibratorFeature.class);
		dalmefenFeatures.add(SlideFeature.class);
		dalmefenFeatures.add(ToggleFeature.class);
		dalmefenFeatures.add(NotificationFeature.class);
		dalmefenFeatures.add(AccelerationSensorFeature.class);
		dalmefenFeatures.add(GPSSensorFeature.class);
		dalmefenFeatures.add(PhotoFeature.class);
		dalmefenFeatures.add(SmsFeature.class);
		dalmefenFeatures.add(PhoneFeature.class);
		dalmefenFeatures.add(JoystickFeature.class);
		dalmefenFeatures.add(DalmeFenSwitchFeature.class);
		dalmefenFeatures.add(GyroscopeSensorFeature.class);

		// A widget class must be a key here, or findAndroidFeature never finds it, since it scans
		// only these keys; the number is what getFeaturePrettyName returns.
		androidFeatures = new HashMap<Class<? extends AndroidFeature>, Integer>();
		androidFeatures.put(ButtonAndroidFeature.class, 1);
		androidFeatures.put(LEDAndroidFeature.class, 2);
		androidFeatures.put(LightSensorAndroidFeature.class, 3);
		androidFeatures.put(VibratorAndroidFeature.class, 4);
		androidFeatures.put(SlideAndroidFeature.class, 5);
		androidFeatures.put(ToggleAndroidFeature.class, 6);
		androidFeatures.put(MessageAndroidFeature.class, 7);
		androidFeatures.put(NotificationAndroidFeature.class, 8);
		androidFeatures.put(AccelerationSensorAndroidFeature.class, 9);
		androidFeatures.put(GPSSensorAndroidFeature.class, 10);
		androidFeatures.put(PhotoAndroidFeature.class, 11);
		androidFeatures.put(SmsAndroidFeature.class, 12);
		androidFeatures.put(PhoneAndroidFeature.class, 13);
		androidFeatures.put(JoystickAndroidFeature.class, 14);
		androidFeatures.put(SwitchAndroidFeature.class, 15);
		androidFeatures.put(GyroscopeSensorAndroidFeature.class, 16);
	}

	/**
	 * Retourne l'identifiant qui correspond au nom de la fonctionnalité
	 * 
	 * @param feature Classe de la fonctionnalité
	 * @return Identifiant
	 */
	public static int getFeaturePrettyName(Class<? extends AndroidFeature> feature)
	{
		// A class missing from androidFeatures yields null here, and unboxing it to int throws
		// NullPointerException.
		return androidFeatures.get(feature);
	}

	/**
	 * Un DalmeFenXMPPFactory, qui s'occupe de mapper les noeuds sur les différentes connexions XMPP
	 */
	DalmeFenXMPPFactory factory;
	/**
	 * Listener de la fabrique
	 */
	private class DalmeFenFactoryListener implements DalmeFenXMPPFactory.DalmeFenXMPPFactoryListener
	{

		/* (non-Javadoc)
		 * @see dalmefen.xmpp.DalmeFenXMPPFactory.DalmeFenXMPPFactoryListener#getFeatures()
		 * Propose toutes les fonctionnalités gérées par le service
		 */
		@Override
		public Set<Class<? extends DalmeFenFeature>> getFeatures()
		{
			// Read-only view, so the factory cannot change the static set shared by every node.
			return Collections.unmodifiableSet(dalmefenFeatures);
		}

		/* (non-Javadoc)
		 * @see dalmefen.xmpp.DalmeFenXMPPFactory.DalmeFenXMPPFactoryListener#addURL(dalmefen.xmpp.RequestDispatcher, java.lang.String, java.lang.String, java.util.Set)
		 * Création d'un nouveau noeud
		 */
		@Override
		public void addURL(RequestDispatcher server, String jid, String name, Set<Class<? extends DalmeFenFeature>> features) throws RequestDispatcher.AlreadyMappedException
		{
			// Un noeud correspond a un DalmeFenNodeInformation et à un DalmeFenLogic (qui regroupe tous les comportements (DalmeFenFeature) du noeud
			DalmeFenLogic logic = new DalmeFenLogic();
			// Le comportement XMPP est obligatoire
			DalmeFenXMPPHandler xmppHandler = (DalmeFenXMPPHandler)logic.addBehaviour(DalmeFenXMPPHandler.class);
			// If the name is already mapped this throws before anything is stored, so nodes and
			// listeners stay unchanged.
			server.addURL(name, xmppHandler);
			xmppHandler.setXMPPInfos(name, connection.getUser());
			DalmeFenNodeInformation information = new DalmeFenNodeInformation(name);
			nodes.putParcelable(name, information);
			// Every requested feature becomes a behaviour of the logic, but only those named by a
			// widget class get an entry in information.
			for (Class<? extends DalmeFenFeature> featureCls : features)
			{
				DalmeFenFeature dalmefenFeature = logic.addBehaviour(featureCls);

				Class<? extends AndroidFeature> andFeature = findAndroidFeature(featureCls);
				if (andFeature != null)
					information.addFeature(createAndroidFeature(andFeature, dalmefenFeature));
			}
			Message msg = Message.obtain(null, MESSAGE_CODE_NEW_WIDGET, information);

			sendMessageToListeners(msg);
		}

		/* (non-Javadoc)
		 * @see dalmefen.xmpp.DalmeFenXMPPFactory.DalmeFenXMPPFactoryListener#removeURL(dalmefen.xmpp.RequestDispatcher, java.lang.String)
		 */
		@Override
		public boolean removeURL(RequestDispatcher server, String name)
		{
			// An unknown name returns false without touching the dispatcher.
			if (nodes.containsKey(name))
			{
				server.removeURL(name);
				// stopNode reads the node from nodes, so it must run before the entry is removed.
				stopNode(name);
				nodes.remove(name);
				Message msg = Message.obtain(null, MESSAGE_CODE_REMOVE_WIDGET, name);
				sendMessageToListeners(msg);
				return true;
			}
			else
				return false;
		}

	}

	/**
	 * Traite les messages envoyés au service par les activités
	 */
	static class MessageHandler extends Handler
	{
		/**
		 * Weak reference, so the handler held by the Messenger given to clients does not keep the
		 * service alive.
		 */
		WeakReference<DalmeFenService> service;

		public MessageHandler(DalmeFenService service)
		{
			this.service = new WeakReference<DalmeFenService>(service);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final DalmeFenService service = this.service.get();
			switch (msg.what)
			{
				// L'activité se met en écoute
				case MESSAGE_CODE_LISTEN:
					// The snapshot is sent before the messenger joins listeners. Before login
					// completes, or once logout starts, prepareInitialWidgets gives null and no
					// snapshot is sent.
					service.sendMessageToMessenger(service.prepareInitialWidgets(), msg.replyTo);
					service.listeners.add(msg.replyTo);
					break;
				// L'activité se retire d'écoute
				case MESSAGE_CODE_UNLISTEN:
					service.listeners.remove(msg.replyTo);
					break;
				// Requête d'une activité pour être connecté au serveur XMPP
				case MESSAGE_CODE_LOGIN:
					service.doLogin(msg.replyTo);
					break;
				// Requête d'une activité pour mettre fin au service
				case MESSAGE_CODE_CANCEL:
					service.stopSelf();
					service.sendMessageToListeners(Message.obtain(null, MESSAGE_CODE_DISCONNECT));
					break;
				// Requête d'une activité pour être certain qu'il y a un service lancé
				case MESSAGE_CODE_ENSURE_LOGIN:
					// LoginActivity is opened only when there is no connection and no login or
					// logout thread running.
					if (service.connection == null && (service.loginoutThread == null || !service.loginoutThread.isAlive()))
					{
						// Pas de service : on l'ouvre
						Intent intent = new Intent(service, LoginActivity.class);
						// A service is not an Activity context, so starting an activity from it
						// requires FLAG_ACTIVITY_NEW_TASK.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						service.startActivity(intent);
					}
					break;
				case MESSAGE_CODE_LOGOUT:
					if (service.connection != null && service.loginoutThread == null)
					{
						// Cleared first, so prepareInitialWidgets returns null to anyone who
						// starts listening while the teardown runs.
						service.dispatcher = null;
						// Disconnecting does network I/O, so it runs on its own thread rather than
						// on the handler's.
						service.loginoutThread = new Thread(new Runnable() {
							@Override
							public void run()
							{
								service.connection.disconnect();
								service.connection = null;
								// Every node is stopped before nodes is cleared, since stopNode
								// looks each one up there.
								for (String key : service.nodes.keySet())
									service.stopNode(key);
								service.nodes.clear();
								service.stopSelf();
								service.sendMessageToListeners(Message.obtain(null, MESSAGE_CODE_DISCONNECT));
							}});
						service.loginoutThread.start();
					}
					break;
				// L'élément de l'interface à été modifié
				case MESSAGE_CODE_UPDATE_WIDGET:
					// instanceof is false for null, so this check alone also rejects a missing
					// obj.
					if (msg.obj != null && msg.obj instanceof DalmeFenWidgetInformation)
					{
						DalmeFenWidgetInformation information = (DalmeFenWidgetInformation) msg.obj;

						// An update for a node removed meanwhile is dropped. The state carried by
						// the parcelled copy is applied to the live feature.
						DalmeFenNodeInformation nodeInfo = service.nodes.getParcelable(information.getNode());
						if (nodeInfo != null)
						{
							AndroidFeature feature = nodeInfo.getFeature(information.getFeatureName());
							feature.importUpdate(information.getFeature());
						}
					}
					break;
				// Requête d'un chemin X pour être supprimé
				case MESSAGE_CODE_REMOVE_WIDGET:
					if (msg.obj != null && msg.obj instanceof String)
					{
						service.factory.deleteNode((String)msg.obj);
					}
					break;
				default:
					// Handler.handleMessage does nothing by default.
					System.out.println("Got UNKNOWN message : " + msg.what);
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Un Runnable qui s'occupe de gérer la connexion au serveur XMPP
	 */
	private class LoginRunnable implements Runnable
	{
		private Messenger replyTo;

		public LoginRunnable(Messenger replyTo)
		{
			this.replyTo = replyTo;
		}

		/**
		 * Runs on loginoutThread. Progress goes only to replyTo: CONNECTED after connect,
		 * AUTHENTICATED after login, or ERROR with the exception message. A RemoteException on
		 * replyTo is ignored and the login goes on.
		 */
		@Override
		public void run()
		{
			// Missing keys read as empty strings.
			SharedPreferences prefs = getSharedPreferences("credentials", MODE_PRIVATE);
			Message msg;

			// Pas de trace des échanges XMPP, qui contiennent l'authentification
			XMPPConnection.DEBUG_ENABLED = false;

			// Ouverture de la connexion
			showConnectingNotification();
			ConnectionConfiguration config = new ConnectionConfiguration(prefs.getString("server", ""));
			// With presence off, logging in does not announce the account as available.
			config.setSendPresence(false);
			connection = new XMPPConnection(config);
			try
			{
				connection.connect();
			}
			catch (XMPPException e)
			{
				// Reset so ENSURE_LOGIN and LOGOUT see no connection. loginoutThread keeps its
				// value, but doLogin and ENSURE_LOGIN check isAlive, so a new login can still start.
				connection = null;
				removeNotification();
				msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_ERROR, e.getMessage());
				try
				{
					replyTo.send(msg);
				}
				catch (RemoteException ignored) {}
				return;
			}
			try
			{
				replyTo.send(Message.obtain(null, DalmeFenService.MESSAGE_CODE_CONNECTED));
			}
			catch (RemoteException ignored) {}

			// Authentification/Identification auprès du serveur
			showAuthenticatingNotification();
			try
			{
				String resource = prefs.getString("resource", "");
				// An empty resource falls back to "dalmefen".
				if (resource.length() == 0)
					resource = "dalmefen";
				connection.login(prefs.getString("user", ""), prefs.getString("password", ""), resource);
			}
			catch (XMPPException e)
			{
				// Same cleanup as a failed connect, once the connected socket is closed.
				connection.disconnect();
				connection = null;
				removeNotification();
				msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_ERROR, e.getMessage());
				try
				{
					replyTo.send(msg);
				}
				catch (RemoteException ignored) {}
				return;
			}
			// Si tout se passe bien, on reste connecté
			try
			{
				replyTo.send(Message.obtain(null, DalmeFenService.MESSAGE_CODE_AUTHENTICATED));
			}
			catch (RemoteException ignored) {}
			// After this the service is started as well as bound, so it keeps running after
			// clients unbind, until stopSelf.
			showLoggedNotification();

			// On lance le service Android
			startService(new Intent(DalmeFenService.this, DalmeFenService.class));

			// On "démarre" le dispatcher
			dispatcher = new RequestDispatcher(connection);
			try
			{
				factory = new DalmeFenXMPPFactory(dispatcher);
				// If the constructor throws AlreadyMappedException, factory keeps its earlier
				// value, which is null on a first login.
				factory.setFactoryListener(new DalmeFenFactoryListener());
			}
			catch (RequestDispatcher.AlreadyMappedException e)
			{
			}

			// ready() is called only once the factory listener is in place.
			dispatcher.ready();
			// dispatcher is set now, so this snapshot is not null.
			sendMessageToListeners(prepareInitialWidgets());

			// Cleared last, so ENSURE_LOGIN and LOGOUT treat the login as in progress until setup
			// is done.
			loginoutThread = null;
		}
	}

	/**
	 * Thread qui s'occupe de la connexion ou de la déconnexion
	 */
	Thread loginoutThread;

	/**
	 * Liste des écouteurs
	 */
	Set<Messenger> listeners = Collections.synchronizedSet(new HashSet<Messenger>());

	/**
	 * Permet de s'adresser à ce service
	 */
	private Messenger messenger = new Messenger(new MessageHandler(this));

	/**
	 * Gestionnaire des notifications
	 */
	private NotificationManager notificationManager;

	/**
	 * Connexion et informations XMPP ouvertes dans ce service
	 */
	XMPPConnection connection = null;
	/**
	 * Maps each node name to its DalmeFenNodeInformation; this Bundle is what goes out as the widget
	 * snapshot.
	 */
	Bundle nodes = new Bundle();

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		removeNotification();
	}

	/**
	 * Null whenever dispatcher is null: before a login completes and once logout begins.
	 */
	private Message prepareInitialWidgets()
	{
		return (dispatcher != null ? Message.obtain(null, MESSAGE_CODE_CURRENT_WIDGETS, nodes) : null);
	}

	/**
	 * A null message is skipped; a messenger whose process is gone is dropped from listeners.
	 */
	private void sendMessageToMessenger(Message message, Messenger messenger)
	{
		if (message != null)
		{
			try
			{
				messenger.send(message);
			}
			catch (RemoteException e)
			{
				this.listeners.remove(messenger);
			}
		}
	}

	/**
	 * Envoit un message aux différents écouteurs
	 * 
	 * @param message Message à envoyer aux écouteurs
	 */
	final void sendMessageToListeners(Message message)
	{
		// Removing through the iterator drops dead listeners without a
		// ConcurrentModificationException. Each listener gets its own copy: a Message is queued once.
		synchronized (this.listeners)
		{
			for (Iterator<Messenger> messengerIt = this.listeners.iterator(); messengerIt.hasNext();)
			{
				Messenger messenger = messengerIt.next();
				try
				{
					messenger.send(Message.obtain(message));
				}
				catch (RemoteException e)
				{
					messengerIt.remove();
				}
			}
		}
	}

	private void doLogin(Messenger replyTo)
	{
		// isAlive lets a new login start once an earlier login or logout thread has ended, even if
		// the field still points to it.
		if (loginoutThread == null || !loginoutThread.isAlive())
		{
			loginoutThread = new Thread(new LoginRunnable(replyTo));
			loginoutThread.start();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}

	private void removeNotification()
	{
		// Every state uses notification id 0, so each show replaces the previous one and this
		// cancel removes whichever is shown.
		this.notificationManager.cancel(0);
	}

	private void showConnectingNotification()
	{
		// Icon levels 1, 2 and 3 mark connecting, authenticating and logged in on the same
		// drawable.
		showNotification(R.string.notification_connecting, R.drawable.notification, 1, LoginActivity.class);
	}

	private void showAuthenticatingNotification()
	{
		showNotification(R.string.notification_authenticating, R.drawable.notification, 2, LoginActivity.class);
	}

	private void showLoggedNotification()
	{
		showNotification(R.string.notification_logged, R.drawable.notification, 3, DalmeFenActivity.class);
	}

	@SuppressWarnings("deprecation")
	private void showNotification(int msgResource, int icon, int icon_level, Class<?> activityClass)
	{
		// Honeycomb is the first level with Notification.Builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			showNotificationNew(msgResource, icon, icon_level, activityClass);
		else
			showNotificationOld(msgResource, icon, icon_level, activityClass);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showNotificationNew(int msgResource, int icon, int icon_level, Class<?> activityClass)
	{
		CharSequence text = getText(msgResource);

		Intent notificationIntent = new Intent(this, activityClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification.Builder notifBuilder = new Notification.Builder(this);
		notifBuilder.setWhen(System.currentTimeMillis());
		notifBuilder.setSmallIcon(icon, icon_level);
		notifBuilder.setContentTitle(getText(R.string.app_name));
		notifBuilder.setContentInfo(text);
		notifBuilder.setContentIntent(contentIntent);
		// getNotification is the API 11 form of build(). FLAG_NO_CLEAR keeps the notification
		// through a clear-all.
		Notification notification = notifBuilder.getNotification();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.tickerView = null;

		this.notificationManager.notify(0, notification);
	}

	@SuppressWarnings("deprecation")
	private void showNotificationOld(int msgResource, int icon, int icon_level, Class<?> activityClass)
	{
		CharSequence text = getText(msgResource);

		Notification notification = new Notification(icon, null, System.currentTimeMillis());
		notification.iconLevel = icon_level;

		Intent notificationIntent = new Intent(this, activityClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, getText(R.string.app_name), text, contentIntent);
		// flags is assigned here, not or-ed, so FLAG_NO_CLEAR is the only flag set.
		notification.flags = Notification.FLAG_NO_CLEAR;

		this.notificationManager.notify(0, notification);
	}

	private static Class<? extends AndroidFeature> findAndroidFeature(Class<? extends DalmeFenFeature> featureCls)
	{
		// A widget class matches through the value of its AssociatedDalmeFenFeature annotation. If
		// two classes name the same feature, HashMap order decides which wins. With no match null
		// is returned and the feature gets no widget.
		for (Class<? extends AndroidFeature> andFeature : androidFeatures.keySet())
		{
			AssociatedDalmeFenFeature annotation = andFeature.getAnnotation(AssociatedDalmeFenFeature.class);
			if (annotation != null)
				if (annotation.value().equals(featureCls))
					return andFeature;
		}
		return null;
	}

	private <T extends AndroidFeature> T createAndroidFeature(Class<T> androidFeatureClass, DalmeFenFeature feature)
	{
		Constructor<T> constr;
		try
		{
			// getConstructor finds only a public (DalmeFenConnection, DalmeFenFeature) constructor;
			// without one the result is null.
			constr = androidFeatureClass.getConstructor(DalmeFenConnection.class, DalmeFenFeature.class);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
		// Any reflection failure is printed and null is returned.
		T result = null;
		try
		{
			result = constr.newInstance(this, feature);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void sendFeature(DalmeFenNodeInformation nodeInfo, AndroidFeature feature)
	{
		if (messenger != null)
		{
			// Broadcasts the feature's current state, tagged with its node name, to all listeners.
			DalmeFenWidgetInformation information = new DalmeFenWidgetInformation(nodeInfo.getName(), feature);
			Message msg = Message.obtain(null, MESSAGE_CODE_UPDATE_WIDGET, information);

			sendMessageToListeners(msg);
		}
	}

	final void stopNode(String name)
	{
		// name must be a key of nodes; otherwise info is null and the loop throws.
		DalmeFenNodeInformation info = nodes.getParcelable(name);
		for (String featureName : info.getFeatures())
		{
			AndroidFeature feature = info.getFeature(featureName);
			feature.stop();
		}
	}

	/**
	 * Codes the handler accepts must stay distinct, as duplicate case labels do not compile. Codes
	 * sent back reuse the same numbers (LISTEN and CONNECTED are both 0), so a receiver must know
	 * which side sent a message.
	 */
	public static final int MESSAGE_CODE_LISTEN = 0;
	public static final int MESSAGE_CODE_UNLISTEN = 1;
	public static final int MESSAGE_CODE_UPDATE_WIDGET = 512;
	public static final int MESSAGE_CODE_CURRENT_WIDGETS = 1;
	public static final int MESSAGE_CODE_NEW_WIDGET = 2;
	public static final int MESSAGE_CODE_REMOVE_WIDGET = 513;

	public static final int MESSAGE_CODE_LOGIN = 256;
	public static final int MESSAGE_CODE_LOGOUT = 3;
	public static final int MESSAGE_CODE_CANCEL = 257;
	public static final int MESSAGE_CODE_CONNECTED = 0;
	public static final int MESSAGE_CODE_DISCONNECT = 0;
	public static final int MESSAGE_CODE_AUTHENTICATED = 1;
	public static final int MESSAGE_CODE_ERROR = 2;

	public static final int MESSAGE_CODE_ENSURE_LOGIN = 2;
}
