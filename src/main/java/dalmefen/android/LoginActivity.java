/*
 * Shows a login form bound to DalmeFenService: the form stays disabled until the service
 * connection supplies a Messenger. A click then saves user, password, server and resource into the
 * private "credentials" preferences and sends a login request whose reply address is this
 * activity's handler. Replies come back through LoginHandler, which updates the status label,
 * re-enables the form on error, or closes the window once authenticated. Text watchers keep the
 * combined user@server/resource field and the separate server and resource fields in step. Leaving
 * by back or by destruction sends a cancel and unbinds once, guarded by boundTentative.
 */
package dalmefen.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/** Fenêtre de récupération des informations de connexion */
public class LoginActivity extends Activity implements ServiceConnection {
   private TextView stateLabel;
   private EditText login_username;
   private EditText login_password;
   private EditText login_server;
   private EditText login_resource;
   private Button login_button;
   /**
    * Reply address given in each login request; its messages are handled by LoginHandler on the
    * thread that created this activity, so the UI updates there need no extra posting.
    */
   final Messenger receiver = new Messenger(new LoginHandler(this));
   /**
    * Set only in onServiceConnected; it is null before binding completes, after the service
    * disconnects and after authentication, which lets onClick ignore presses and onDestroy skip
    * the cancel.
    */
   private Messenger messenger = null;
   /**
    * True from bindService until the first unbindService; onBackPressed and onDestroy both check
    * and clear it so the connection is unbound once.
    */
   private boolean boundTentative = false;

   /** Active ou désactive tous les champs du formulaire */
   private void enableAll(boolean bEnable)
   {
     this.findViewById(R.id.login_text_username).setEnabled(bEnable);
     this.findViewById(R.id.login_username).setEnabled(bEnable);
     this.findViewById(R.id.login_text_password).setEnabled(bEnable);
     this.findViewById(R.id.login_password).setEnabled(bEnable);
     this.findViewById(R.id.login_text_server).setEnabled(bEnable);
     this.findViewById(R.id.login_server).setEnabled(bEnable);
     this.findViewById(R.id.login_text_resource).setEnabled(bEnable);
     this.findViewById(R.id.login_resource).setEnabled(bEnable);
     // The validate button is toggled with the inputs, which the password editor action relies on
     // to refuse a second submit.
     this.findViewById(R.id.login_validate).setEnabled(bEnable);
   }

   // Méthodes standards de l'application
   @Override
   protected void onCreate(android.os.Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     Intent service = new Intent(this, DalmeFenService.class);
     // Binding is asynchronous: messenger is still null here, and the form, disabled just below,
     // is enabled only by onServiceConnected.
     bindService(service, this, Context.BIND_AUTO_CREATE);
     boundTentative = true;
     setContentView(R.layout.login_form);
     enableAll(false);
     this.stateLabel = (TextView) this.findViewById(R.id.login_status_text);
     final SharedPreferences prefs = getSharedPreferences("credentials", MODE_PRIVATE);

     login_username = (EditText) findViewById(R.id.login_username);
     login_password = (EditText) findViewById(R.id.login_password);
     login_server = (EditText) findViewById(R.id.login_server);
     login_resource = (EditText) findViewById(R.id.login_resource);
     login_button = (Button) findViewById(R.id.login_validate);
     String user = prefs.getString("user", null);
     String password = prefs.getString("password", null);
     String server = prefs.getString("server", null);
     String resource = prefs.getString("resource", null);

     // The fields are filled before any text watcher is registered, so restoring them does not
     // trigger the cross-updates or clear the password.
     login_password.setText(password);
     login_server.setText(server);
     login_resource.setText(resource);
     // User bob, server host and resource phone give bob@host/phone; without a server only bob is
     // shown, and a resource without a server is left out.
     if (user != null)
     {
        if (server != null)
        {
          StringBuilder builder = new StringBuilder(user);
          builder.append('@');
          builder.append(server);
          if (resource != null)
          {
            builder.append('/');
            builder.append(resource);
          }
          login_username.setText(builder);
        }
        else
          login_username.setText(user);
     }

     login_button.setOnClickListener(new View.OnClickListener()
         {

           public void onClick(View v) {
             // Presses before the service is bound do nothing, since there is no messenger to send
             // through.
             if (messenger != null) {
             enableAll(false);
             SharedPreferences.Editor editor = prefs.edit();
             // Only the part before the last '@' is stored as user; server and resource come from
             // their own fields, which the watchers keep aligned with the combined text.
             String username = parseName(login_username.getText().toString());
             editor.putString("user", username);
             editor.putString("password", login_password.getText().toString());
             editor.putString("server", login_server.getText().toString());
             editor.putString("resource", login_resource.getText().toString());
             // commit writes synchronously, so the preferences hold the new values before the
             // login request goes out.
             editor.commit();
             stateLabel.setText(R.string.login_connecting);
             // demande de connexion au service
             Message msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_LOGIN);
             // The request carries nothing but its reply address; the form stays disabled until
             // the handler reports an error or closes the window.
             msg.replyTo = receiver;
             try {
               messenger.send(msg);
             }
             catch (RemoteException ex) {
               Toast.makeText(LoginActivity.this, R.string.service_error, Toast.LENGTH_SHORT).show();
               // A failed send closes the window; onDestroy then still runs its cancel and unbind
               // steps.
               finish();
             }
             }
           }
         });
         /* Pour faciliter la vie, si on a username@server/resource,
          * remplir server et resource */
         login_username.addTextChangedListener(new TextWatcher()
         {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s)
            {
               // Setting server or resource below fires their watchers, which rebuild this field;
               // the compareTo checks skip writes of equal text so the mutual updates settle. The
               // password is emptied on every change of this field, including changes made by the
               // other watchers, which is why they save and restore it.
               String content = s.toString();
               String server = parseServer(content);
               String resource = parseResource(content);
               if (login_server.getText().toString().compareTo(server) != 0)
                 login_server.setText(server);
               if (login_resource.getText().toString().compareTo(resource) != 0)
                 login_resource.setText(resource);
               login_password.setText("");
            }
         });
         /* et inversement */
         login_server.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
               String username = parseName(login_username.getText().toString());
               // An empty server drops both the '@' and the resource, so erasing host turns
               // bob@host/phone into bob.
               StringBuilder builder = new StringBuilder(username);
               if (s.length() > 0)
               {
                 builder.append('@');
                 builder.append(s);
                 CharSequence resource = login_resource.getText();
                 if (resource.length() > 0)
                 {
                   builder.append('/');
                   builder.append(resource);
                 }
               }
               if (login_username.getText().toString().compareTo(builder.toString()) != 0)
               {
                 // the user field's watcher empties the password: it stays as typed
                 String password = login_password.getText().toString();
                 login_username.setText(builder);
                 login_password.setText(password);
               }
            }
         });
         /* et donc resource */
         login_resource.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
               String username = parseName(login_username.getText().toString());
               // A resource is appended only when a server is present, matching the restore logic
               // in onCreate; emptying the resource turns bob@host/phone into bob@host.
               StringBuilder builder = new StringBuilder(username);
               CharSequence server = login_server.getText();
               if (server.length() > 0)
               {
                 builder.append('@');
                 builder.append(login_server.getText());
                 if (s.length() > 0)
                 {
                   builder.append('/');
                   builder.append(s);
                 }
               }
               if (login_username.getText().toString().compareTo(builder.toString()) != 0)
               {
                 String password = login_password.getText().toString();
                 login_username.setText(builder);
                 login_password.setText(password);
               }
            }
         });
         // ajouter un listener pour qu'un "enter" dans le mot de passe valide le formulaire
      login_password.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {

         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
           // the key's down and up both come here: only the first one, while the form is enabled, connects
           return login_button.isEnabled() && login_button.performClick();
         }
      });
   }

   @Override
   protected void onDestroy()
   {
     super.onDestroy();
     // The cancel is sent only while bound and still holding a messenger: after authentication the
     // handler has cleared messenger, and after onBackPressed boundTentative is already false, so
     // neither path cancels twice.
     if (this.messenger != null && boundTentative)
     {
       // signaler au service l'abandon de la connexion
       Message msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_CANCEL);
       try {
         messenger.send(msg);
       }
       catch (RemoteException ex) {
         Toast.makeText(LoginActivity.this, R.string.service_error, Toast.LENGTH_SHORT).show();
       }
     }
     if (this.boundTentative)
     {
       this.boundTentative = false;
       // unbindService throws for a connection that is no longer bound, so the flag is cleared and
       // checked to unbind exactly once.
       this.unbindService(this);
     }
   }

   @Override
   public void onBackPressed()
   {
     // Cancels any pending login, even when none was requested yet, before unbinding and closing.
     if (this.messenger != null)
     {
       Message msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_CANCEL);
       try {
         messenger.send(msg);
       }
       catch (RemoteException ex) {
         Toast.makeText(LoginActivity.this, R.string.service_error, Toast.LENGTH_SHORT).show();
       }
     }
     if (this.boundTentative)
     {
       // Clearing the flag here makes the later onDestroy skip both its cancel and its unbind.
       this.boundTentative = false;
       this.unbindService(this);
     }
     this.finish();
   }
   
   // Interface ServiceConnection
   public void onServiceConnected(ComponentName className, IBinder service) {
     // Enabling the form is what makes the login button and the password enter key usable.
     this.messenger = new Messenger(service);
     enableAll(true);
   }

   public void onServiceDisconnected(ComponentName className) {
     // Clearing messenger stops onDestroy from sending a cancel through a lost connection;
     // boundTentative stays true, so onDestroy still unbinds.
     messenger = null ;
     finish(); // service perdu : fermer la fenêtre
   }

   /*!@return le nom d'utilisateur (contenu avant le @)  si username se présente sous la forme username@domain, sinon username */
   private String parseName(String username) {
      // The last '@' splits name from the rest: bob@host/phone gives bob, a text without '@' is
      // returned whole, and a@b@c gives a@b.
      int at = username.lastIndexOf('@');
      return at >= 0 ? username.substring(0, at) : username;
   }

   /*!@return le nom de domaine si username applique la syntaxe user@domain, chaîne vide sinon */
   private String parseServer(String username)
   {
     String server = "";
     // Server is the text between the last '@' and the first '/' after it: bob@host/phone and
     // bob@host both give host, bob gives an empty string, and a '/' before the '@' is ignored, so
     // a/b@c gives c.
     int at = username.lastIndexOf('@');
     if (at >= 0)
     {
       int slash = username.indexOf('/', at);
       if (slash >= 0)
         server = username.substring(at + 1, slash);
       else
         server = username.substring(at + 1);
     }
     return server;
   }

   /*!@return le nom de ressource si username applique la syntaxe user@domain/resource, chaîne vide sinon */
   private String parseResource(String username)
   {
     String resource = "";
     int at = username.lastIndexOf('@');
     if (at >= 0)
     {
       // Everything after the first '/' following the last '@' is the resource, slashes included:
       // bob@host/a/b gives a/b; without '@' or without such a slash it is empty.
       int slash = username.indexOf('/', at);
       if (slash >= 0)
         resource = username.substring(slash + 1);
     }
     return resource;
   }

   private static class LoginHandler extends Handler
   {
      /**
       * Each reply is applied directly to this activity's status label, messenger and form.
       */
      private LoginActivity activity;
      public LoginHandler(LoginActivity _activity) { super() ; activity = _activity;}

      public void handleMessage(Message msg) {
        switch (msg.what)
        {
          case DalmeFenService.MESSAGE_CODE_CONNECTED: activity.stateLabel.setText(R.string.login_authenticating); break; // authentification en cours
          // Clearing messenger before finish keeps onDestroy from sending a cancel for the session
          // that just authenticated.
          case DalmeFenService.MESSAGE_CODE_AUTHENTICATED: activity.messenger = null; activity.finish(); break; // connecté : fermer la fenêtre
          // msg.obj is expected to carry the error text; re-enabling the form lets the user edit
          // and submit again.
          case DalmeFenService.MESSAGE_CODE_ERROR: activity.stateLabel.setText(msg.obj.toString()); activity.enableAll(true); break; // échec : réactiver la fenêtre
          default: super.handleMessage(msg);
      }
     }
   }

}
