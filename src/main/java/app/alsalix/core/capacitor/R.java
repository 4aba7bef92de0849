package app.alsalix.core.capacitor;

/** Aapt-generated resource id stub for app.alsalix.core.capacitor. */
public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int pulse_call_action_fg = 2131034202;
    public static int pulse_call_answer_bg = 2131034203;
    public static int pulse_call_decline_bg = 2131034204;
    public static int pulse_call_silence_bg = 2131034205;
    public static int pulse_call_silence_fg = 2131034206;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_stat_pulse = 2131165301;
    public static int ic_stat_sms = 2131165302;
    public static int pulse_call_answer = 2131165317;
    public static int pulse_call_decline = 2131165318;
    public static int pulse_call_silence = 2131165319;
  }

  public static final class id {

    private id() {}

    public static int action_answer = 2131230759;
    public static int action_decline = 2131230769;
    public static int action_silence = 2131230777;
    public static int call_subtitle = 2131230793;
    public static int call_title = 2131230794;
  }

  public static final class layout {

    private layout() {}

    public static int pulse_call_incoming = 2131427368;
    public static int pulse_call_incoming_small = 2131427369;
  }

  public static final class raw {

    private raw() {}

    public static int pulse_message = 2131558401;
    public static int pulse_ring = 2131558402;
    public static int pulse_ringback = 2131558403;
    public static int pulse_sent = 2131558404;
    public static int pulse_welcome = 2131558405;
  }

  public static final class string {

    private string() {}

    public static int pulse_call_answer = 2131623995;
    public static int pulse_call_decline = 2131623996;
    public static int pulse_call_incoming_video = 2131623997;
    public static int pulse_call_incoming_voice = 2131623998;
    public static int pulse_call_missed_video = 2131623999;
    public static int pulse_call_missed_voice = 2131624000;
    public static int pulse_call_ongoing_video = 2131624001;
    public static int pulse_call_ongoing_voice = 2131624002;
    public static int pulse_call_silence = 2131624003;
    public static int pulse_call_unknown = 2131624004;
    public static int pulse_channel_calls = 2131624005;
    public static int pulse_channel_messages = 2131624006;
    public static int pulse_channel_missed_calls = 2131624007;
    public static int pulse_channel_ongoing_calls = 2131624008;
    public static int pulse_notification_deleted = 2131624009;
    public static int pulse_notification_unknown_sender = 2131624010;
    public static int pulse_notification_you = 2131624011;
    public static int pulse_sms_channel_banking = 2131624012;
    public static int pulse_sms_channel_otp = 2131624013;
    public static int pulse_sms_channel_personal = 2131624014;
    public static int pulse_sms_channel_promotions = 2131624015;
    public static int pulse_sms_group = 2131624016;
    public static int pulse_sms_label = 2131624017;
    public static int pulse_sms_mms_unsupported = 2131624018;
    public static int pulse_sms_otp_hidden = 2131624019;
    public static int pulse_sms_reply = 2131624020;
  }

  public static final class xml {

    private xml() {}

    public static int pulse_file_paths = 2131820547;
  }
}
