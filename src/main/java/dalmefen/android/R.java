package dalmefen.android;

/* Comme tout fichier autogénéré, modifications supposées inutiles et par conséquent déconseillées */
public final class R {
  public static final class attr {
  }
  public static final class drawable {
    public static final int green=0x7f020000;
    public static final int ic_launcher=0x7f020001;
    public static final int led=0x7f020002;
    public static final int logo=0x7f020003;
    public static final int notification=0x7f020004;
    public static final int off=0x7f020005;
    public static final int on=0x7f020006;
    public static final int orange=0x7f020007;
    public static final int red=0x7f020008;
    public static final int swi=0x7f020009;
    public static final int switch_off=0x7f02000a;
    public static final int switch_on=0x7f02000b;
  }
  public static final class id {
    public static final int cameraPreview=0x7f070000;
    public static final int delete_button=0x7f070005;
    public static final int dalmefen_copyright=0x7f070012;
    public static final int filling=0x7f07000e;
    public static final int info_button=0x7f070004;
    public static final int login_password=0x7f070009;
    public static final int login_resource=0x7f07000d;
    public static final int login_server=0x7f07000b;
    public static final int login_status_text=0x7f07000f;
    public static final int login_text_password=0x7f070008;
    public static final int login_text_resource=0x7f07000c;
    public static final int login_text_server=0x7f07000a;
    public static final int login_text_username=0x7f070006;
    public static final int login_username=0x7f070007;
    public static final int login_validate=0x7f070010;
    public static final int menu_logout=0x7f070013;
    public static final int node_buttons=0x7f070002;
    public static final int node_name=0x7f070001;
    public static final int node_widgets=0x7f070003;
    public static final int widgetsList=0x7f070011;
  }
  public static final class array {
    public static final int features_list=0x7f050002;
    public static final int switch_states=0x7f050001;
    public static final int toggle_states=0x7f050000;
  }
  public static final class layout {
    public static final int camera=0x7f030000;
    public static final int item=0x7f030001;
    public static final int login_form=0x7f030002;
    public static final int main=0x7f030003;
  }
  public static final class menu {
    public static final int main=0x7f060000;
  }
  public static final class string {
    public static final int app_name=0x7f040007;
    public static final int connecting=0x7f04000f;
    public static final int dalmefen_copyright=0x7f040008;
    public static final int features_list_title=0x7f040016;
    public static final int loading=0x7f04000e;
    public static final int login_authenticating=0x7f040006;
    public static final int login_connecting=0x7f040005;
    public static final int login_password=0x7f040001;
    public static final int login_resource=0x7f040003;
    public static final int login_server=0x7f040002;
    public static final int login_username=0x7f040000;
    public static final int login_validate=0x7f040004;
    public static final int menu_logout=0x7f04000d;
    public static final int node_delete=0x7f040011;
    public static final int node_delete_msg=0x7f040012;
    public static final int node_infos=0x7f040010;
    public static final int notification_authenticating=0x7f04000a;
    public static final int notification_connecting=0x7f040009;
    public static final int notification_logged=0x7f04000b;
    public static final int service_error=0x7f04000c;
    public static final int sms_hint=0x7f040015;
    public static final int widget_button=0x7f040013;
    public static final int widget_switch=0x7f040014;
  }
}
