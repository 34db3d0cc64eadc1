package ru.callerex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f04000f;
    public static int mark_accent=0x7f040010;
    public static int mark_ink=0x7f040011;
    public static int mark_mist=0x7f040012;
  }

  public static final class drawable {
    private drawable() {}

    public static int fare_car_business=0x7f060018;
    public static int fare_car_comfort=0x7f060019;
    public static int fare_car_comfort_plus=0x7f06001a;
    public static int fare_car_economy=0x7f06001b;
    public static int ic_launcher_foreground=0x7f060024;
    public static int mark_arrival_city=0x7f06002a;
    public static int mark_cabin=0x7f06002b;
    public static int mark_car_skin_01=0x7f06002c;
    public static int mark_car_skin_02=0x7f06002d;
    public static int mark_car_skin_03=0x7f06002e;
    public static int mark_car_skin_04=0x7f06002f;
    public static int mark_car_skin_05=0x7f060030;
    public static int mark_car_skin_06=0x7f060031;
    public static int mark_car_skin_07=0x7f060032;
    public static int mark_car_skin_08=0x7f060033;
    public static int mark_car_skin_09=0x7f060034;
    public static int mark_car_skin_10=0x7f060035;
    public static int mark_logo=0x7f060036;
    public static int mark_logo_vector=0x7f060037;
    public static int mark_logo_wordmark=0x7f060038;
    public static int mark_notification_icon=0x7f060039;
    public static int mark_order_hero=0x7f06003a;
    public static int splash_transparent=0x7f060057;
  }

  public static final class font {
    private font() {}

    public static int manrope_bold=0x7f070000;
    public static int manrope_extrabold=0x7f070001;
    public static int manrope_medium=0x7f070002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0b0000;
    public static int ic_launcher_round=0x7f0b0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0d0003;
    public static int gcm_defaultSenderId=0x7f0d003f;
    public static int google_api_key=0x7f0d0040;
    public static int google_app_id=0x7f0d0041;
    public static int google_crash_reporting_api_key=0x7f0d0042;
    public static int google_storage_bucket=0x7f0d0043;
    public static int pick_destination_hint=0x7f0d008a;
    public static int project_id=0x7f0d0089;
  }

  public static final class style {
    private style() {}

    public static int Theme_CalleRex=0x7f0e0011;
    public static int Theme_CalleRex_Main=0x7f0e0012;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules=0x7f100000;
  }
}
