/*
 * Defines the fixed set of notification categories the app can vibrate for. There are general
 * kinds such as calls, texts, email, calendar and timers, two kinds (TEST and ALARM) that report
 * isSupported false, and many per-app kinds, each tied to one Android package name. Each constant
 * overrides abstract hooks for its index, display strings and top-level, app and supported flags.
 * The shared defaults for vibration pattern, default-enabled, featured and enabled state live in
 * the enum body, which matches getPackageName() against BuildConfig string arrays. Two static
 * methods start from a raw package name: isSupportedNotification answers yes or no, and
 * getProcessor builds a fresh NotificationProcessor, passing the matching constant to
 * BasicAppNotificationProcessor for the plain app cases.
 */
package com.renlerex.ditto.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renlerex.ditto.BuildConfig;
import com.renlerex.ditto.R;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.notification.processor.BasicAppNotificationProcessor;
import com.renlerex.ditto.notification.processor.CalendarNotificationProcessor;
import com.renlerex.ditto.notification.processor.EmailProcessor;
import com.renlerex.ditto.notification.processor.FBMessengerProcessor;
import com.renlerex.ditto.notification.processor.FacebookNotificationProcessor;
import com.renlerex.ditto.notification.processor.HangoutsNotificationProcessor;
import com.renlerex.ditto.notification.processor.InstagramNotificationProcessor;
import com.renlerex.ditto.notification.processor.KikChatNotificationProcessor;
import com.renlerex.ditto.notification.processor.MmsProcessor;
import com.renlerex.ditto.notification.processor.NotificationProcessor;
import com.renlerex.ditto.notification.processor.SnapChatNotificationProcessor;
import com.renlerex.ditto.notification.processor.SystemClockNotificationProcessor;
import com.renlerex.ditto.notification.processor.UberCabNotificationProcessor;
import com.renlerex.ditto.notification.processor.WeChatNotificationProcessor;
import com.renlerex.ditto.notification.processor.WhatsAppNotificationProcessor;

/**
 * Each constant has its own class body and must implement the seven abstract methods declared near
 * the end. It may also override getPackageName, getDefaultVibrationType, isDefaultEnabled and
 * getIcon. The stable number is getIndex, not ordinal(), because declaration order does not follow
 * it. For example, WHATSAPP (1000) is declared after FB_MESSENGER (1001), and SYSTEM_CLOCK (5)
 * sits among the app entries, so values() order and index order differ.
 */
public enum NotificationCategory {

    /*****
     * General "top level" notification types and app notification types use the following
     * index ranges:
     * 0 - 100: General notification types
     * 1000 - 2000: App notification types
     */

    /*
     * General notification types
     */
    NOTIFICATION_TYPE_CALL() {
        // NOTIFICATION_TYPE_CALL is a general category with no package name. It returns true here
        // and false from isApp, and it inherits the null getPackageName. As a result the base
        // isFeatured reports false and the base isEnabled reports true, because both only consult
        // BuildConfig when a package exists.
        @Override
        public boolean isTopLevelCategory() {
            return true;
        }

        @Override
        public int getIndex() {
            // Index 0 opens the general range. All indices in the enum are currently distinct: 0
            // to 7 for the general and internal kinds, -1 for TEST, and 1000 to 1060 for apps. A
            // new constant should take an unused value such as 8 or 1061.
            return 0;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            // Without this override the base method would return VIBRATION_TYPE_DOUBLE, because a
            // null package skips the BuildConfig.PACKAGE_NOTIFICATION_TYPE lookup entirely. This
            // line is the only thing that gives calls the triple pattern.
            return VibrationType.VIBRATION_TYPE_TRIPLE;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isDefaultEnabled() {
            // Needed for a true result. The base isDefaultEnabled returns false whenever
            // getPackageName() is null, since it only searches BuildConfig.ENABLED_PACKAGES for a
            // package.
            return true;
        }

        @Override
        public int getTitleResId() {
            // For general categories the title is a separate resource from the subtitle and
            // event-name strings. App constants differ: their event name reuses the title string.
            return R.string.notification_category_phone_call;
        }

        @Override
        public String getSubtitle() {
            // Reads the string through the application context on every call instead of caching
            // it, so the result reflects the resources in effect at that moment.
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_calls_subtitle);
        }
        @Override
        public String getEventName() {
            // General categories take their event name from a dedicated *_app_name string resource
            // rather than from the shared app subtitle template.
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_calls_app_name);
        }

    },
    NOTIFICATION_TYPE_TEXT() {
        // NOTIFICATION_TYPE_TEXT is general and top-level, with index 1 and no package name. It
        // mirrors CALL except for its pattern and strings. Like CALL, it forces isDefaultEnabled
        // to true, because the base method can never match a null package.
        @Override
        public boolean isTopLevelCategory() {
            return true;
        }

        @Override
        public int getIndex() {
            return 1;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            // VIBRATION_TYPE_DOUBLE equals the base fallback, which this constant would get anyway
            // with a null package. The override pins the value here so it no longer depends on how
            // the base getDefaultVibrationType chooses its default.
            return VibrationType.VIBRATION_TYPE_DOUBLE;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isDefaultEnabled() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_category_text;
        }

        @Override
        public String getSubtitle() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_texts_subtitle);
        }
        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_texts_app_name);
        }
    },
    NOTIFICATION_TYPE_EMAIL() {
        // NOTIFICATION_TYPE_EMAIL is general and top-level, with index 2 and default pattern
        // single. It does not override isDefaultEnabled, so the base method sees a null package
        // and returns false, unlike CALL, TEXT and TETHER. Email packages such as
        // PACKAGE_NAME_GMAIL and PACKAGE_NAME_OUTLOOK reach EmailProcessor through getProcessor,
        // not through this constant's getPackageName.
        @Override
        public boolean isTopLevelCategory() {
            return true;
        }

        @Override
        public int getIndex() {
            return 2;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            // The single pattern is set explicitly; with no package, the base method would return
            // DOUBLE for this constant.
            return VibrationType.VIBRATION_TYPE_SINGLE;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_category_email;
        }

        @Override
        public String getSubtitle() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_emails_subtitle);
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_emails_app_name);
        }
    },
    NOTIFICATION_TYPE_TETHER() {
        // NOTIFICATION_TYPE_TETHER is general and top-level, with index 3, default pattern quad,
        // and enabled by default. Among the general kinds, only CALL, TEXT, TETHER and
        // GENERAL_TIMER force isDefaultEnabled to true. EMAIL, CALENDAR and SYSTEM_CLOCK leave it
        // to the base method, which returns false for them.
        @Override
        public boolean isTopLevelCategory() {
            return true;
        }

        @Override
        public int getIndex() {
            return 3;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            // VIBRATION_TYPE_QUAD is used by no other constant's explicit override. An app can
            // only reach it through an entry in BuildConfig.PACKAGE_NOTIFICATION_TYPE.
            return VibrationType.VIBRATION_TYPE_QUAD;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public boolean isDefaultEnabled() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_category_tether;
        }

        @Override
        public String getSubtitle() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_tether_subtitle);
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_tether_app_name);
        }
    },
    NOTIFICATION_TYPE_CALENDAR() {
        // NOTIFICATION_TYPE_CALENDAR is general and top-level, with index 4 and default pattern
        // triple like CALL. It has no isDefaultEnabled override and no package, so it is not
        // enabled by default. getProcessor sends PACKAGE_NAME_CALENDAR and
        // PACKAGE_NAME_CALENDAR_SAMSUNG_S5 to CalendarNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return true;
        }

        @Override
        public int getIndex() {
            return 4;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            return VibrationType.VIBRATION_TYPE_TRIPLE;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_calendar;
        }

        @Override
        public String getSubtitle() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_calender_subtitle);
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_calendar_app_name);
        }
    },
    /**
     * This is a fake notification type for testing, hence it is not user selectable.
     */
    NOTIFICATION_TYPE_TEST() {
        // TEST returns false both here and from isSupported. Its index of -1 lies outside both
        // documented ranges, so a check against 0-100 or 1000-2000 rejects it.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public int getIndex() {
            // fake index as this type is not selectable
            return -1;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            // The single pattern is set explicitly; with no package, the base method would give
            // DOUBLE.
            return VibrationType.VIBRATION_TYPE_SINGLE;
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public boolean isDefaultEnabled() {
            // Overridden to true; the base method would return false for this package-less
            // constant.
            return true;
        }

        @Override
        public int getTitleResId() {
            // Android reserves 0 as the null resource id, so passing this value to getString
            // throws Resources.NotFoundException. Callers must not resolve a title for this
            // constant.
            return 0;
        }

        @Override
        public String getSubtitle() {
            // Returns a literal instead of reading a resource, so this constant needs no
            // application context.
            return "";
        }

        @Override
        public String getEventName() {
            return "";
        }
    },
    NOTIFICATION_TYPE_ALARM() {
        // NOTIFICATION_TYPE_ALARM is neither top-level nor supported. Even so, its index of 6
        // falls inside the general range, between SYSTEM_CLOCK at 5 and GENERAL_TIMER at 7, so
        // filtering on the 0-100 range alone would include it. Use isSupported or
        // isTopLevelCategory to separate it from user-facing kinds.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public int getIndex() {
            // fake index as this type is for internal use only
            return 6;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            // The triple pattern matches CALL and CALENDAR. It is set here because the base method
            // would give DOUBLE to a constant with no package.
            return VibrationType.VIBRATION_TYPE_TRIPLE;
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public boolean isDefaultEnabled() {
            return true;
        }

        @Override
        public int getTitleResId() {
            // This is the same 0 title id as TEST, so this constant's title must not be resolved
            // through getString either.
            return 0;
        }

        @Override
        public String getSubtitle() {
            return "";
        }

        @Override
        public String getEventName() {
            return "";
        }


    },

    NOTIFICATION_TYPE_GENERAL_TIMER() {
        // NOTIFICATION_TYPE_GENERAL_TIMER is general, top-level and supported, with index 7, the
        // highest index among the general kinds. Among explicit pattern overrides, its fast-five
        // pattern is shared only with LEADING2LEAN.
        @Override
        public boolean isTopLevelCategory() {
            return true;
        }

        @Override
        public int getIndex() {
            return 7;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            // Explicit because this constant has no package; without the override it would drop to
            // the base fallback of DOUBLE.
            return VibrationType.VIBRATION_TYPE_FAST_FIVE;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isDefaultEnabled() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_general_timer;
        }

        @Override
        public String getSubtitle() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_general_timer_subtitle);
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_general_timer_app_name);
        }
    },

    NOTIFICATION_TYPE_FB_MESSENGER() {
        // NOTIFICATION_TYPE_FB_MESSENGER is the first app constant: not top-level, isApp true,
        // index 1001. getProcessor routes its package, PACKAGE_NAME_FACEBOOK_MESSENGER, to
        // FBMessengerProcessor, one of the dedicated processors built without a category argument.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            // Returning a package lets the base getDefaultVibrationType, isDefaultEnabled,
            // isFeatured and isEnabled look this constant up in the BuildConfig arrays. If this
            // returned null, those methods would give DOUBLE, false, false and true.
            return PACKAGE_NAME_FACEBOOK_MESSENGER;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_fb_messenger;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            // Builds the subtitle from the shared vibration_setting_app_subtitle template, passing
            // this app's display name as the format argument to Context.getString(int, Object...).
            // Every app constant repeats this two-step pattern with its own name string, so app
            // subtitles share one wording and differ only in the name.
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_fb_messenger));
        }
        @Override
        public String getEventName() {
            // Uses the same string resource as getTitleResId, so for app constants the event name
            // and the title text are always identical.
            return DittoApplication.getAppContext().getString(R.string.notification_fb_messenger);
        }

        @Override
        public int getIndex() {
            // The index is 1001 even though this constant is declared first among the apps.
            // WHATSAPP below holds 1000, so index order and declaration order differ.
            return 1001;
        }
    },

    NOTIFICATION_TYPE_WHATSAPP() {
        // NOTIFICATION_TYPE_WHATSAPP is an app constant with index 1000, the lowest app index.
        // getProcessor routes PACKAGE_NAME_WHATSAPP to WhatsAppNotificationProcessor. Its default
        // pattern comes from BuildConfig.PACKAGE_NOTIFICATION_TYPE, or falls back to DOUBLE.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_WHATSAPP;
        }

        @Override
        public boolean isSupported() {
            return true;
        }
        @Override
        public int getTitleResId() {
            return R.string.notification_whatsapp;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_whatsapp));
        }
        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_whatsapp);
        }
        @Override
        public int getIndex() {
            return 1000;
        }
    },

    NOTIFICATION_TYPE_SNAPCHAT() {
        // NOTIFICATION_TYPE_SNAPCHAT is an app constant with index 1005, handled by the dedicated
        // SnapChatNotificationProcessor. It starts enabled only if PACKAGE_NAME_SNAPCHAT appears
        // in BuildConfig.ENABLED_PACKAGES.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_SNAPCHAT;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_snapchat;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_snapchat));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_snapchat);
        }

        @Override
        public int getIndex() {
            return 1005;
        }
    },

    NOTIFICATION_TYPE_UBER() {
        // NOTIFICATION_TYPE_UBER is an app constant with index 1007, though it is declared before
        // INSTAGRAM at 1006. getProcessor creates an UberCabNotificationProcessor for
        // PACKAGE_NAME_UBER.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_UBER;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_uber_cab;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_uber_cab));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_uber_cab);
        }

        @Override
        public int getIndex() {
            return 1007;
        }
    },

    NOTIFICATION_TYPE_INSTAGRAM() {
        // NOTIFICATION_TYPE_INSTAGRAM is an app constant with index 1006; getProcessor creates an
        // InstagramNotificationProcessor for PACKAGE_NAME_INSTAGRAM. Its featured status comes
        // from BuildConfig.FEATURED_PACKAGES through the base isFeatured.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_INSTAGRAM;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_instagram;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_instagram));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_instagram);
        }

        @Override
        public int getIndex() {
            return 1006;
        }
    },

    NOTIFICATION_TYPE_HANGOUTS() {
        // NOTIFICATION_TYPE_HANGOUTS is an app constant with index 1002, handled by
        // HangoutsNotificationProcessor. Listing PACKAGE_NAME_HANGOUTS in
        // BuildConfig.BLACKLISTED_PACKAGES would make the base isEnabled return false for it.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_HANGOUTS;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_hangouts;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_hangouts));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_hangouts);
        }

        @Override
        public int getIndex() {
            return 1002;
        }
    },

    NOTIFICATION_TYPE_WECHAT() {
        // NOTIFICATION_TYPE_WECHAT is an app constant with index 1003, handled by
        // WeChatNotificationProcessor. PACKAGE_NAME_WECHAT is compared with String.equals, so only
        // the exact text counts.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_WECHAT;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_wechat;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_wechat));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_wechat);
        }

        @Override
        public int getIndex() {
            return 1003;
        }
    },

    NOTIFICATION_TYPE_KIKCHAT() {
        // NOTIFICATION_TYPE_KIKCHAT is an app constant with index 1008, handled by
        // KikChatNotificationProcessor. Its subtitle and event name follow the shared app pattern
        // built on notification_kikchat.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_KIKCHAT;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_kikchat;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_kikchat));
        }
        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_kikchat);
        }

        @Override
        public int getIndex() {
            return 1008;
        }
    },

    NOTIFICATION_TYPE_FACEBOOK() {
        // NOTIFICATION_TYPE_FACEBOOK is an app constant with index 1004. It is the last app in
        // declaration order with a dedicated processor, FacebookNotificationProcessor.
        // PACKAGE_NAME_FACEBOOK differs from PACKAGE_NAME_FACEBOOK_MESSENGER, so the two constants
        // are configured separately in every BuildConfig array.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_FACEBOOK;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_facebook;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_facebook));
        }
        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_facebook);
        }

        @Override
        public int getIndex() {
            return 1004;
        }
    },

    NOTIFICATION_TYPE_SYSTEM_CLOCK() {
        // NOTIFICATION_TYPE_SYSTEM_CLOCK is general and top-level, with index 5, even though it is
        // declared among the app constants. It has no package and no isDefaultEnabled override, so
        // it is not enabled by default. getProcessor sends PACKAGE_NAME_NEXUS_CLOCK and
        // PACKAGE_NAME_SAMSUNG_CLOCK to SystemClockNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return true;
        }

        @Override
        public int getIndex() {
            return 5;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            return VibrationType.VIBRATION_TYPE_DOUBLE;
        }

        @Override
        public boolean isApp() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_system_clock;
        }

        @Override
        public String getSubtitle() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_system_clock_subtitle);
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.vibration_setting_general_system_clock_app_name);
        }

    },

    NOTIFICATION_TYPE_TWITTER() {
        // NOTIFICATION_TYPE_TWITTER is an app constant with index 1009. It is the first app in
        // declaration order whose package getProcessor maps to BasicAppNotificationProcessor. That
        // processor receives this constant, so renaming or removing it means changing the matching
        // case there too.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_TWITTER;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_twitter;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_twitter));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_twitter);
        }

        @Override
        public int getIndex() {
            return 1009;
        }
    },

    NOTIFICATION_TYPE_BUMBLE() {
        // NOTIFICATION_TYPE_BUMBLE is an app constant with index 1010, handled by
        // BasicAppNotificationProcessor with this constant as its argument. Like other apps
        // without an override, its pattern falls back to DOUBLE unless
        // BuildConfig.PACKAGE_NOTIFICATION_TYPE names one for PACKAGE_NAME_BUMBLE.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_BUMBLE;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_bumble;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_bumble));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_bumble);
        }

        @Override
        public int getIndex() {
            return 1010;
        }
    },

    NOTIFICATION_TYPE_SKYPE() {
        // NOTIFICATION_TYPE_SKYPE is an app constant with index 1011;
        // BasicAppNotificationProcessor receives it when getProcessor is called with
        // PACKAGE_NAME_SKYPE.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_SKYPE;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_skype;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_skype));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_skype);
        }

        @Override
        public int getIndex() {
            return 1011;
        }
    },

    NOTIFICATION_TYPE_SLACK() {
        // NOTIFICATION_TYPE_SLACK is an app constant with index 1012. Its package text contains an
        // upper-case letter, and every comparison in this enum is a case-sensitive equals. A
        // differently cased package name would therefore match neither isSupportedNotification nor
        // getProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_SLACK;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_slack;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_slack));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_slack);
        }

        @Override
        public int getIndex() {
            return 1012;
        }
    },

    NOTIFICATION_TYPE_TINDER() {
        // NOTIFICATION_TYPE_TINDER is an app constant with index 1013, processed by
        // BasicAppNotificationProcessor. It is enabled by default only when PACKAGE_NAME_TINDER is
        // in BuildConfig.ENABLED_PACKAGES.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_TINDER;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_tinder;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_tinder));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_tinder);
        }

        @Override
        public int getIndex() {
            return 1013;
        }
    },

    NOTIFICATION_TYPE_GLIDE() {
        // NOTIFICATION_TYPE_GLIDE is an app constant with index 1014, handled by
        // BasicAppNotificationProcessor. Its isSupported result is fixed here and does not depend
        // on the static isSupportedNotification check on the package.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_GLIDE;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_glide;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_glide));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_glide);
        }

        @Override
        public int getIndex() {
            return 1014;
        }
    },

    NOTIFICATION_TYPE_HINGE() {
        // NOTIFICATION_TYPE_HINGE is an app constant with index 1015. The base isFeatured returns
        // true for it only if PACKAGE_NAME_HINGE is listed in BuildConfig.FEATURED_PACKAGES.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_HINGE;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_hinge;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_hinge));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_hinge);
        }

        @Override
        public int getIndex() {
            return 1015;
        }
    },

    NOTIFICATION_TYPE_NTOUCH() {
        // NOTIFICATION_TYPE_NTOUCH is an app constant with index 1016. PACKAGE_NAME_NTOUCH is the
        // final term of the isSupportedNotification chain and has its own
        // BasicAppNotificationProcessor case after HINGE in getProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_NTOUCH;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_ntouch;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_ntouch));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_ntouch);
        }

        @Override
        public int getIndex() {
            return 1016;
        }
    },

    NOTIFICATION_TYPE_COFFEE_MEETS_BAGEL() {
        // NOTIFICATION_TYPE_COFFEE_MEETS_BAGEL is an app constant with index 1017, handled by
        // BasicAppNotificationProcessor. Its title, subtitle and event name all derive from the
        // notification_coffee_bagel string.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_COFFEE_MEETS_BAGEL;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_coffee_bagel;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_coffee_bagel));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_coffee_bagel);
        }

        @Override
        public int getIndex() {
            return 1017;
        }
    },

    NOTIFICATION_TYPE_FANDUEL() {
        // NOTIFICATION_TYPE_FANDUEL is an app constant with index 1018. getProcessor pairs
        // PACKAGE_NAME_FANDUEL with this constant through BasicAppNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_FANDUEL;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_fanduel;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_fanduel));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_fanduel);
        }

        @Override
        public int getIndex() {
            return 1018;
        }
    },
    NOTIFICATION_TYPE_DRAFT_KINGS() {
        // NOTIFICATION_TYPE_DRAFT_KINGS is an app constant with index 1019. Its package text mixes
        // upper and lower case, so, as with SLACK, only an exact case-sensitive match selects it.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_DRAFT_KINGS;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_draft_kings;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_draft_kings));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_draft_kings);
        }

        @Override
        public int getIndex() {
            return 1019;
        }
    },
    NOTIFICATION_TYPE_INNO_CAPTION() {
        // NOTIFICATION_TYPE_INNO_CAPTION is an app constant with index 1020. In getProcessor its
        // case is followed directly by the IFTTT and BBM cases with no blank line, but each case
        // returns, so nothing falls through between them.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_INNO_CAPTION;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_innoccaption;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_innoccaption));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_innoccaption);
        }

        @Override
        public int getIndex() {
            return 1020;
        }
    },
    NOTIFICATION_TYPE_IFTTT() {
        // NOTIFICATION_TYPE_IFTTT is an app constant with index 1021. getProcessor returns a new
        // BasicAppNotificationProcessor(NOTIFICATION_TYPE_IFTTT) for PACKAGE_NAME_IFTTT; that case
        // is the only link between the package and this constant in getProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_IFTTT;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_ifttt;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_ifttt));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_ifttt);
        }

        @Override
        public int getIndex() {
            return 1021;
        }
    },
    NOTIFICATION_TYPE_BBM() {
        // NOTIFICATION_TYPE_BBM is an app constant with index 1022. Its subtitle formats
        // vibration_setting_app_subtitle with the notification_bbm string, the same resource
        // returned by getTitleResId and used by getEventName.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_BBM;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_bbm;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_bbm));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_bbm);
        }

        @Override
        public int getIndex() {
            return 1022;
        }
    },
    NOTIFICATION_TYPE_GOOGLE_VOICE() {
        // NOTIFICATION_TYPE_GOOGLE_VOICE is an app constant with index 1023, handled by
        // BasicAppNotificationProcessor. As with every app constant, isTopLevelCategory is false
        // and isApp is true; these two flags separate apps from the general kinds.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_GOOGLE_VOICE;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_google_voice;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_google_voice));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_google_voice);
        }

        @Override
        public int getIndex() {
            return 1023;
        }
    },
    NOTIFICATION_TYPE_GOOGLE_KEEP() {
        // NOTIFICATION_TYPE_GOOGLE_KEEP is an app constant with index 1024. Whether it is
        // featured, starts enabled or is disabled depends on PACKAGE_NAME_GOOGLE_KEEP appearing in
        // FEATURED_PACKAGES, ENABLED_PACKAGES and BLACKLISTED_PACKAGES respectively.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_GOOGLE_KEEP;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_google_keep;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_google_keep));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_google_keep);
        }

        @Override
        public int getIndex() {
            return 1024;
        }
    },
    NOTIFICATION_TYPE_TEXTME() {
        // NOTIFICATION_TYPE_TEXTME is an app constant with index 1025. PACKAGE_NAME_TEXTME is a
        // BasicAppNotificationProcessor case in getProcessor and a term in
        // isSupportedNotification.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_TEXTME;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_textme;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_textme));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_textme);
        }

        @Override
        public int getIndex() {
            return 1025;
        }
    },
    NOTIFICATION_TYPE_LINKEDIN() {
        // NOTIFICATION_TYPE_LINKEDIN is an app constant with index 1026. Its default pattern is
        // recomputed by the base getDefaultVibrationType on each call, scanning
        // BuildConfig.PACKAGE_NOTIFICATION_TYPE from the start.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_LINKEDIN;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_linkedin;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_linkedin));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_linkedin);
        }

        @Override
        public int getIndex() {
            return 1026;
        }
    },
    NOTIFICATION_TYPE_LYFT() {
        // NOTIFICATION_TYPE_LYFT is an app constant with index 1027. Its subtitle and event name
        // are read through DittoApplication.getAppContext() every time they are requested.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_LYFT;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_lyft;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_lyft));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_lyft);
        }

        @Override
        public int getIndex() {
            return 1027;
        }
    },
    NOTIFICATION_TYPE_VENMO() {
        // NOTIFICATION_TYPE_VENMO is an app constant with index 1028. It returns true from
        // isSupported, as does every constant except TEST and ALARM.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_VENMO;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_venmo;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_venmo));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_venmo);
        }

        @Override
        public int getIndex() {
            return 1028;
        }
    },
    NOTIFICATION_TYPE_KAKAOTALK() {
        // NOTIFICATION_TYPE_KAKAOTALK is an app constant with index 1029, processed by
        // BasicAppNotificationProcessor with this constant as its category.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_KAKAOTALK;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_kakaotalk;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_kakaotalk));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_kakaotalk);
        }

        @Override
        public int getIndex() {
            return 1029;
        }
    },
    NOTIFICATION_TYPE_PINTEREST() {
        // NOTIFICATION_TYPE_PINTEREST is an app constant with index 1030, handled by
        // BasicAppNotificationProcessor. AIRBNB follows at 1031 in both declaration and index
        // order.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_PINTEREST;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_pinterest;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_pinterest));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_pinterest);
        }

        @Override
        public int getIndex() {
            return 1030;
        }
    },
    NOTIFICATION_TYPE_AIRBNB() {
        // NOTIFICATION_TYPE_AIRBNB is an app constant with index 1031. After it the sequence
        // jumps: the next declared constant, EBAY, uses 1059, and YELP resumes at 1032.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_AIRBNB;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_airbnb;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_airbnb));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_airbnb);
        }

        @Override
        public int getIndex() {
            return 1031;
        }
    },
    NOTIFICATION_TYPE_EBAY() {
        // NOTIFICATION_TYPE_EBAY is an app constant whose index, 1059, is out of step with its
        // neighbours, between AIRBNB at 1031 and YELP at 1032. Code that sorts by getIndex will
        // place it near the end of the apps.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_EBAY;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_ebay;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_ebay));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_ebay);
        }

        @Override
        public int getIndex() {
            return 1059;
        }
    },
    NOTIFICATION_TYPE_YELP() {
        // NOTIFICATION_TYPE_YELP is an app constant with index 1032, continuing the run that
        // AIRBNB left at 1031. getProcessor gives PACKAGE_NAME_YELP a
        // BasicAppNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_YELP;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_yelp;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_yelp));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_yelp);
        }

        @Override
        public int getIndex() {
            return 1032;
        }
    },
    NOTIFICATION_TYPE_AMAZON() {
        // NOTIFICATION_TYPE_AMAZON is an app constant with index 1033. Its package name is matched
        // in full, so packages that only share its prefix do not select it.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_AMAZON;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_amazon;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_amazon));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_amazon);
        }

        @Override
        public int getIndex() {
            return 1033;
        }
    },
    NOTIFICATION_TYPE_YOUTUBE() {
        // NOTIFICATION_TYPE_YOUTUBE is an app constant with index 1060, the highest index in the
        // enum, even though it is declared in the middle of the apps.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_YOUTUBE;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_youtube;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_youtube));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_youtube);
        }

        @Override
        public int getIndex() {
            return 1060;
        }
    },
    NOTIFICATION_TYPE_TIGERTEXT() {
        // NOTIFICATION_TYPE_TIGERTEXT is an app constant with index 1034. It continues the
        // sequence after AMAZON's 1033, because YOUTUBE, declared in between, uses 1060.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_TIGERTEXT;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_tigertext;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_tigertext));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_tigertext);
        }

        @Override
        public int getIndex() {
            return 1034;
        }
    },
    NOTIFICATION_TYPE_LINE() {
        // NOTIFICATION_TYPE_LINE is an app constant with index 1035, handled by
        // BasicAppNotificationProcessor for PACKAGE_NAME_LINE.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_LINE;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_line;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_line));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_line);
        }

        @Override
        public int getIndex() {
            return 1035;
        }
    },
    NOTIFICATION_TYPE_GROUPON() {
        // NOTIFICATION_TYPE_GROUPON is an app constant with index 1036. Like most app constants,
        // it leaves isDefaultEnabled to the ENABLED_PACKAGES lookup.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_GROUPON;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_groupon;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_groupon));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_groupon);
        }

        @Override
        public int getIndex() {
            return 1036;
        }
    },
    NOTIFICATION_TYPE_TEXTNOW() {
        // NOTIFICATION_TYPE_TEXTNOW is an app constant with index 1037. In getProcessor its case
        // comes after LEADING2LEAN's; case order in a String switch does not affect which
        // processor is chosen.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_TEXTNOW;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_textnow;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_textnow));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_textnow);
        }

        @Override
        public int getIndex() {
            return 1037;
        }
    },
    NOTIFICATION_TYPE_OKCUPID() {
        // NOTIFICATION_TYPE_OKCUPID is an app constant with index 1038, processed by
        // BasicAppNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_OKCUPID;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_okcupid;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_okcupid));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_okcupid);
        }

        @Override
        public int getIndex() {
            return 1038;
        }
    },
    NOTIFICATION_TYPE_TUMBLR() {
        // NOTIFICATION_TYPE_TUMBLR is an app constant with index 1039. Its display name comes from
        // notification_tumblr and is reused for title, subtitle argument and event name.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_TUMBLR;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_tumblr;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_tumblr));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_tumblr);
        }

        @Override
        public int getIndex() {
            return 1039;
        }
    },
    NOTIFICATION_TYPE_PANDORA() {
        // NOTIFICATION_TYPE_PANDORA is an app constant with index 1040, handled by
        // BasicAppNotificationProcessor for PACKAGE_NAME_PANDORA.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_PANDORA;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_pandora;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_pandora));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_pandora);
        }

        @Override
        public int getIndex() {
            return 1040;
        }
    },
    NOTIFICATION_TYPE_PAYPAL() {
        // NOTIFICATION_TYPE_PAYPAL is an app constant with index 1041. Its pattern falls back to
        // DOUBLE unless BuildConfig.PACKAGE_NOTIFICATION_TYPE has a well-formed entry for its
        // package.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_PAYPAL;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_paypal;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_paypal));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_paypal);
        }

        @Override
        public int getIndex() {
            return 1041;
        }
    },
    NOTIFICATION_TYPE_GROUPME() {
        // NOTIFICATION_TYPE_GROUPME is an app constant with index 1042, processed by
        // BasicAppNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_GROUPME;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_groupme;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_groupme));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_groupme);
        }

        @Override
        public int getIndex() {
            return 1042;
        }
    },
    NOTIFICATION_TYPE_SOUNDCLOUD() {
        // NOTIFICATION_TYPE_SOUNDCLOUD is an app constant with index 1043. getProcessor pairs
        // PACKAGE_NAME_SOUNDCLOUD with this constant.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_SOUNDCLOUD;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_soundcloud;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_soundcloud));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_soundcloud);
        }

        @Override
        public int getIndex() {
            return 1043;
        }
    },
    NOTIFICATION_TYPE_P3_MOBILE() {
        // NOTIFICATION_TYPE_P3_MOBILE is an app constant with index 1044, handled by
        // BasicAppNotificationProcessor. It is the only constant that supplies its own icon.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_P3_MOBILE;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_p3_mobile;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_p3_mobile));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_p3_mobile);
        }

        @Override
        public int getIndex() {
            return 1044;
        }

        @Override
        public int getIcon() {
            // The only getIcon override in the enum; every other constant returns the base value
            // of 0.
            return R.drawable.ic_purple;
        }
    },
    NOTIFICATION_TYPE_CNN() {
        // NOTIFICATION_TYPE_CNN is an app constant with index 1045, processed by
        // BasicAppNotificationProcessor for PACKAGE_NAME_CNN.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_CNN;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_cnn;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_cnn));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_cnn);
        }

        @Override
        public int getIndex() {
            return 1045;
        }
    },
    NOTIFICATION_TYPE_HUFFPOST() {
        // NOTIFICATION_TYPE_HUFFPOST is an app constant with index 1046. Its package constant is
        // named PACKAGE_NAME_HUFFINGTONPOST, and getProcessor maps that name to this constant
        // despite the differing names.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_HUFFINGTONPOST;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_huff_post;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_huff_post));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_huff_post);
        }

        @Override
        public int getIndex() {
            return 1046;
        }
    },
    NOTIFICATION_TYPE_YAHOO_NEWS() {
        // NOTIFICATION_TYPE_YAHOO_NEWS is an app constant with index 1047. PACKAGE_NAME_YAHOO_NEWS
        // is a different package from PACKAGE_NAME_YAHOO, which getProcessor routes to
        // EmailProcessor instead.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_YAHOO_NEWS;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_yahoo_news;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_yahoo_news));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_yahoo_news);
        }

        @Override
        public int getIndex() {
            return 1047;
        }
    },
    NOTIFICATION_TYPE_NEW_YORK_TIMES() {
        // NOTIFICATION_TYPE_NEW_YORK_TIMES is an app constant with index 1048, handled by
        // BasicAppNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_NEW_YORK_TIMES;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_new_york_times;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_new_york_times));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_new_york_times);
        }

        @Override
        public int getIndex() {
            return 1048;
        }
    },
    NOTIFICATION_TYPE_GOOGLE_NEWS() {
        // NOTIFICATION_TYPE_GOOGLE_NEWS is an app constant with index 1049, handled by
        // BasicAppNotificationProcessor. Its package name must match exactly for getProcessor to
        // select it.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_GOOGLE_NEWS;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_google_news;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_google_news));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_google_news);
        }

        @Override
        public int getIndex() {
            return 1049;
        }
    },
    NOTIFICATION_TYPE_FOX_NEWS() {
        // NOTIFICATION_TYPE_FOX_NEWS is an app constant with index 1050, processed by
        // BasicAppNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_FOX_NEWS;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_fox_news;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_fox_news));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_fox_news);
        }

        @Override
        public int getIndex() {
            return 1050;
        }
    },
    NOTIFICATION_TYPE_FANDANGO() {
        // NOTIFICATION_TYPE_FANDANGO is an app constant with index 1051, handled by
        // BasicAppNotificationProcessor for PACKAGE_NAME_FANDANGO.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_FANDANGO;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_fandango;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_fandango));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_fandango);
        }

        @Override
        public int getIndex() {
            return 1051;
        }
    },
    NOTIFICATION_TYPE_KAYAK() {
        // NOTIFICATION_TYPE_KAYAK is an app constant with index 1052; its strings all come from
        // notification_kayak.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_KAYAK;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_kayak;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_kayak));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_kayak);
        }

        @Override
        public int getIndex() {
            return 1052;
        }
    },
    NOTIFICATION_TYPE_TEXTFREE() {
        // NOTIFICATION_TYPE_TEXTFREE is an app constant with index 1053. Its package constant is
        // spelled PACKAGE_NAME_TEXT_FREE and its string resource notification_text_free;
        // getProcessor links that package to this constant.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_TEXT_FREE;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_text_free;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_text_free));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_text_free);
        }

        @Override
        public int getIndex() {
            return 1053;
        }
    },
    NOTIFICATION_TYPE_VINE() {
        // NOTIFICATION_TYPE_VINE is an app constant with index 1054, processed by
        // BasicAppNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_VINE;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_vine;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_vine));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_vine);
        }

        @Override
        public int getIndex() {
            return 1054;
        }
    },
    NOTIFICATION_TYPE_SIGNAL() {
        // NOTIFICATION_TYPE_SIGNAL is an app constant with index 1055, handled by
        // BasicAppNotificationProcessor for PACKAGE_NAME_SIGNAL.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_SIGNAL;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_signal;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_signal));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_signal);
        }

        @Override
        public int getIndex() {
            return 1055;
        }
    },
    NOTIFICATION_TYPE_VIBER() {
        // NOTIFICATION_TYPE_VIBER is an app constant with index 1056, processed by
        // BasicAppNotificationProcessor.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_VIBER;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_viber;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_viber));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_viber);
        }

        @Override
        public int getIndex() {
            return 1056;
        }
    },
    NOTIFICATION_TYPE_HAMILTON_CAPTEL() {
        // NOTIFICATION_TYPE_HAMILTON_CAPTEL is an app constant with index 1057. Its case is the
        // last one in getProcessor before the default branch that returns null.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_HAMILTON_CAPTEL;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_hamilton_captel;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_hamilton_captel));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_hamilton_captel);
        }

        @Override
        public int getIndex() {
            return 1057;
        }
    },
    NOTIFICATION_TYPE_LEADING2LEAN() {
        // NOTIFICATION_TYPE_LEADING2LEAN is the last constant, an app with index 1058. It is the
        // only app constant that overrides both getDefaultVibrationType and isDefaultEnabled, so
        // the BuildConfig lookups behind those two methods are skipped for it.
        @Override
        public boolean isTopLevelCategory() {
            return false;
        }

        @Override
        public VibrationType getDefaultVibrationType() {
            // Returning a fixed pattern bypasses BuildConfig.PACKAGE_NOTIFICATION_TYPE, so an
            // entry for PACKAGE_NAME_LEADING2LEAN in that array would have no effect.
            return VibrationType.VIBRATION_TYPE_FAST_FIVE;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME_LEADING2LEAN;
        }

        @Override
        public boolean isDefaultEnabled() {
            // Returns true regardless of BuildConfig.ENABLED_PACKAGES; no other app constant is
            // enabled by default independently of that array.
            return true;
        }

        @Override
        public int getTitleResId() {
            return R.string.notification_leading2lean;
        }

        @Override
        public String getSubtitle() {
            Context c = DittoApplication.getAppContext();
            return c.getString(R.string.vibration_setting_app_subtitle, c.getString(R.string.notification_leading2lean));
        }

        @Override
        public String getEventName() {
            return DittoApplication.getAppContext().getString(R.string.notification_leading2lean);
        }

        @Override
        public int getIndex() {
            return 1058;
        }
    };

    /**
     * The first nine package names here (email and calendar) are returned by no constant's
     * getPackageName. They are used only by isSupportedNotification and getProcessor, so they
     * never reach the BuildConfig-driven defaults.
     */
    public static final String PACKAGE_NAME_DEFAULT_EMAIL = "com.google.android.email";
    public static final String PACKAGE_NAME_DEFAULT_EMAIL_SAMSUNG_S5 = "com.android.email";
    public static final String PACKAGE_NAME_OUTLOOK = "com.microsoft.office.outlook";
    public static final String PACKAGE_NAME_GMAIL = "com.google.android.gm";
    /**
     * Distinct from PACKAGE_NAME_YAHOO_NEWS below. Both start with the same prefix, but equality
     * checks keep them apart.
     */
    public static final String PACKAGE_NAME_YAHOO = "com.yahoo.mobile.client.android.mail";
    public static final String PACKAGE_NAME_AOL = "com.aol.mobile.aolapp";
    public static final String PACKAGE_NAME_INBOX = "com.google.android.apps.inbox";
    public static final String PACKAGE_NAME_CALENDAR = "com.google.android.calendar";
    public static final String PACKAGE_NAME_CALENDAR_SAMSUNG_S5 = "com.android.calendar";

    /**
     * From here through PACKAGE_NAME_LEADING2LEAN, each package is returned by exactly one app
     * constant's getPackageName. That is how the constant finds its entries in the BuildConfig
     * arrays.
     */
    public static final String PACKAGE_NAME_FACEBOOK_MESSENGER = "com.facebook.orca";
    public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_NAME_SNAPCHAT = "com.snapchat.android";
    public static final String PACKAGE_NAME_UBER = "com.ubercab";
    public static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
    public static final String PACKAGE_NAME_HANGOUTS = "com.google.android.talk";
    public static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_NAME_KIKCHAT = "kik.android";
    public static final String PACKAGE_NAME_TWITTER = "com.twitter.android";
    public static final String PACKAGE_NAME_SKYPE = "com.skype.raider";
    public static final String PACKAGE_NAME_BUMBLE = "com.bumble.app";
    /**
     * Contains an upper-case letter; every match in this enum is case-sensitive, so this text must
     * stay exactly as the platform reports the package.
     */
    public static final String PACKAGE_NAME_SLACK = "com.Slack";
    public static final String PACKAGE_NAME_TINDER = "com.tinder";
    public static final String PACKAGE_NAME_GLIDE = "com.glidetalk.glideapp";
    public static final String PACKAGE_NAME_HINGE = "co.hinge.mobile.android";
    public static final String PACKAGE_NAME_NTOUCH = "com.sorenson.mvrs.android";
    public static final String PACKAGE_NAME_COFFEE_MEETS_BAGEL = "com.coffeemeetsbagel";
    public static final String PACKAGE_NAME_FANDUEL = "com.fanduel.android.self";
    public static final String PACKAGE_NAME_DRAFT_KINGS = "com.draftkings.dknativermgGP";
    public static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGE_NAME_INNO_CAPTION = "com.innocaption.ica";
    public static final String PACKAGE_NAME_IFTTT = "com.ifttt.ifttt";
    public static final String PACKAGE_NAME_BBM = "com.bbm";
    public static final String PACKAGE_NAME_GOOGLE_VOICE = "com.google.android.apps.googlevoice";
    public static final String PACKAGE_NAME_GOOGLE_KEEP = "com.google.android.keep";
    public static final String PACKAGE_NAME_TEXTME = "com.textmeinc.textme";
    public static final String PACKAGE_NAME_LINKEDIN = "com.linkedin.android";
    public static final String PACKAGE_NAME_LYFT = "me.lyft.android";
    public static final String PACKAGE_NAME_VENMO = "com.venmo";
    public static final String PACKAGE_NAME_KAKAOTALK = "com.kakao.talk";
    public static final String PACKAGE_NAME_PINTEREST = "com.pinterest";
    public static final String PACKAGE_NAME_AIRBNB = "com.airbnb.android";
    public static final String PACKAGE_NAME_EBAY = "com.ebay.mobile";
    public static final String PACKAGE_NAME_YELP = "com.yelp.android";
    public static final String PACKAGE_NAME_AMAZON = "com.amazon.mShop.android.shopping";
    public static final String PACKAGE_NAME_YOUTUBE = "com.google.android.youtube";
    public static final String PACKAGE_NAME_TIGERTEXT = "com.tigertext";
    public static final String PACKAGE_NAME_LINE = "jp.naver.line.android";
    public static final String PACKAGE_NAME_GROUPON = "com.groupon";
    public static final String PACKAGE_NAME_TEXTNOW = "com.enflick.android.TextNow";
    public static final String PACKAGE_NAME_OKCUPID = "com.okcupid.okcupid";
    public static final String PACKAGE_NAME_TUMBLR = "com.tumblr";
    public static final String PACKAGE_NAME_PANDORA = "com.pandora.android";
    public static final String PACKAGE_NAME_PAYPAL = "com.paypal.android.p2pmobile";
    public static final String PACKAGE_NAME_GROUPME = "com.groupme.android";
    public static final String PACKAGE_NAME_SOUNDCLOUD = "com.soundcloud.android";
    public static final String PACKAGE_NAME_P3_MOBILE = "us.purple.purplevrs";
    public static final String PACKAGE_NAME_CNN = "com.cnn.mobile.android.phone";
    public static final String PACKAGE_NAME_HUFFINGTONPOST = "com.huffingtonpost.android";
    public static final String PACKAGE_NAME_YAHOO_NEWS = "com.yahoo.mobile.client.android.yahoo";
    public static final String PACKAGE_NAME_NEW_YORK_TIMES = "com.nytimes.android";
    public static final String PACKAGE_NAME_GOOGLE_NEWS = "com.google.android.apps.genie.geniewidget";
    public static final String PACKAGE_NAME_FOX_NEWS = "com.foxnews.android";
    public static final String PACKAGE_NAME_FANDANGO = "com.fandango";
    public static final String PACKAGE_NAME_KAYAK = "com.kayak.android";
    public static final String PACKAGE_NAME_TEXT_FREE = "com.pinger.textfree";
    public static final String PACKAGE_NAME_VINE = "co.vine.android";
    public static final String PACKAGE_NAME_SIGNAL = "org.thoughtcrime.securesms";
    public static final String PACKAGE_NAME_VIBER = "com.viber.voip";
    public static final String PACKAGE_NAME_HAMILTON_CAPTEL = "com.hamilton.ui";
    public static final String PACKAGE_NAME_LEADING2LEAN = "app.com.leading2lean.l2lmobile";
    /**
     * These last three packages, like the email and calendar ones, belong to no constant.
     * getProcessor routes them to SystemClockNotificationProcessor or MmsProcessor.
     */
    public static final String PACKAGE_NAME_NEXUS_CLOCK = "com.google.android.deskclock";
    public static final String PACKAGE_NAME_SAMSUNG_CLOCK = "com.sec.android.app.clockpackage";
    public static final String PACKAGE_NAME_SAMSUNG_MMS = "com.android.mms";


    /**
     * True for CALL, TEXT, EMAIL, TETHER, CALENDAR, GENERAL_TIMER and SYSTEM_CLOCK; false for
     * TEST, ALARM and every app constant.
     */
    public abstract boolean isTopLevelCategory();

    /**
     * Each constant returns a distinct value: 0 to 7 for general and internal kinds, -1 for TEST,
     * and 1000 to 1060 for apps.
     */
    public abstract int getIndex();

    /**
     * Returns null for all general and internal kinds. App constants override it, and a non-null
     * result is what activates the BuildConfig lookups in the base methods below.
     */
    public String getPackageName() {
        return null;
    }

    /**
     * Returns VIBRATION_TYPE_DOUBLE unless an entry "pkg:NAME" in
     * BuildConfig.PACKAGE_NOTIFICATION_TYPE has pkg equal to getPackageName() and NAME equal to
     * some VibrationType's toString(); in that case that type is returned. The first entry meeting
     * both conditions wins. Constants that override this method never run the scan.
     */
    public VibrationType getDefaultVibrationType() {
        VibrationType vibrationType = VibrationType.VIBRATION_TYPE_DOUBLE;

        // Fetched once before the loop. A null result skips the table, which is why every general
        // kind overrides this method to get a pattern other than DOUBLE.
        String packageName = getPackageName();
        if (packageName != null) {
            // entries have the form "<package>:<vibration type name>"
            for (int c = 0; c < BuildConfig.PACKAGE_NOTIFICATION_TYPE.length; c++) {
                // String.split drops trailing empty parts: "pkg:" yields one part and "a:b:c"
                // yields three. Both are then skipped by the length check below.
                String comp[] = BuildConfig.PACKAGE_NOTIFICATION_TYPE[c].split(":");
                // If the package matches but NAME names no VibrationType, the loop moves on to
                // later entries. A later well-formed entry for the same package can still supply
                // the type.
                if (comp.length == 2 && packageName.equals(comp[0])) {
                    for (VibrationType type : VibrationType.values()) {
                        // Compares toString() text instead of calling VibrationType.valueOf, so an
                        // unknown name falls through quietly instead of throwing
                        // IllegalArgumentException.
                        if (type.toString().equals(comp[1]))
                            return type;
                    }
                }
            }
        }

        // Reached when there is no package, no matching entry, or only entries whose NAME matches
        // no VibrationType.
        return vibrationType;
    }

    /**
     * True exactly for the constants that override getPackageName, and false for the general and
     * internal kinds.
     */
    public abstract boolean isApp();

    /**
     * False only for TEST and ALARM. This per-constant flag is separate from the static
     * isSupportedNotification, which tests a package name.
     */
    public abstract boolean isSupported();

    /**
     * General kinds read a dedicated subtitle string. Apps format the shared app template with
     * their name. TEST and ALARM return literals.
     */
    public abstract String getSubtitle();

    /**
     * For app constants this is the same text as the title; general kinds read a separate
     * *_app_name string.
     */
    public abstract String getEventName();

    /**
     *
     * @return  true if this type should be enabled by default when added
     */
    public boolean isDefaultEnabled() {
        // Overridden to true by CALL, TEXT, TETHER, TEST, ALARM, GENERAL_TIMER and LEADING2LEAN.
        // For EMAIL, CALENDAR and SYSTEM_CLOCK, the null package makes this return false. For
        // other apps, the result is true exactly when the package appears in
        // BuildConfig.ENABLED_PACKAGES, checked by a linear scan that stops at the first match.
        String packageName = getPackageName();
        if (packageName != null) {
            for (int c = 0; c < BuildConfig.ENABLED_PACKAGES.length; c++) {
                if (packageName.equals(BuildConfig.ENABLED_PACKAGES[c])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the constant has a package and that package appears in
     * BuildConfig.FEATURED_PACKAGES. Constants without a package are never featured.
     */
    public boolean isFeatured() {

        if (getPackageName() != null) {
            for (String packageName : BuildConfig.FEATURED_PACKAGES) {
                // Calls equals on the array element, so a null entry in FEATURED_PACKAGES would
                // throw NullPointerException. getPackageName() is non-null here because of the
                // check above.
                if (packageName.equals(getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 0 means no icon; P3_MOBILE is the only constant that returns a drawable instead.
     */
    public int getIcon() {
        return 0;
    }

    /**
     * Starts from true and turns false only when the package is listed in
     * BuildConfig.BLACKLISTED_PACKAGES. Every constant without a package is therefore enabled.
     * This is independent of isDefaultEnabled: an app can be enabled here while not enabled by
     * default.
     */
    public boolean isEnabled() {
        if (getPackageName() != null) {
            for (String packageName : BuildConfig.BLACKLISTED_PACKAGES) {
                // Calls equals on the array element, so a null entry in BLACKLISTED_PACKAGES would
                // throw NullPointerException.
                if (packageName.equals(getPackageName())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * App constants and the general kinds return a string resource id; TEST and ALARM return 0,
     * which must not be resolved.
     */
    public abstract int getTitleResId();


    /**
     * Accepts exactly the packages that getProcessor handles, so for any package it is true
     * whenever getProcessor returns non-null and false whenever it returns null. A new package
     * must be added to both methods. A null pkg throws NullPointerException on the first equals.
     * BuildConfig.BLACKLISTED_PACKAGES is not consulted, so a blacklisted package still counts as
     * supported here.
     */
    public static boolean isSupportedNotification(@NonNull String pkg) {
        // The equals calls run left to right and stop at the first match, so the order of terms
        // affects only how many comparisons run, not the result.
        return (pkg.equals(NotificationCategory.PACKAGE_NAME_GMAIL)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_INBOX)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_YAHOO)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_AOL)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_DEFAULT_EMAIL)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_DEFAULT_EMAIL_SAMSUNG_S5)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_CALENDAR)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_CALENDAR_SAMSUNG_S5)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_OUTLOOK)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_FACEBOOK_MESSENGER)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_WHATSAPP)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_SNAPCHAT)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_INSTAGRAM)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_UBER)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_HANGOUTS)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_FACEBOOK)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_WECHAT)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_KIKCHAT)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_NEXUS_CLOCK)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_SAMSUNG_CLOCK)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_SAMSUNG_MMS)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_TWITTER)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_BUMBLE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_SKYPE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_SLACK)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_TINDER)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_GLIDE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_HINGE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_COFFEE_MEETS_BAGEL)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_FANDUEL)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_DRAFT_KINGS)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_INNO_CAPTION)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_IFTTT)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_BBM)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_GOOGLE_VOICE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_GOOGLE_KEEP)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_TEXTME)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_LINKEDIN)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_LYFT)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_VENMO)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_KAKAOTALK)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_PINTEREST)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_AIRBNB)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_EBAY)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_YELP)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_AMAZON)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_YOUTUBE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_TIGERTEXT)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_LINE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_GROUPON)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_TEXTNOW)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_OKCUPID)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_TUMBLR)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_PANDORA)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_PAYPAL)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_GROUPME)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_SOUNDCLOUD)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_P3_MOBILE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_CNN)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_HUFFINGTONPOST)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_YAHOO_NEWS)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_NEW_YORK_TIMES)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_GOOGLE_NEWS)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_FOX_NEWS)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_FANDANGO)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_KAYAK)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_TEXT_FREE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_VINE)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_SIGNAL)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_VIBER)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_HAMILTON_CAPTEL)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_LEADING2LEAN)
                || pkg.equals(NotificationCategory.PACKAGE_NAME_NTOUCH));
    }

    /**
     * Switches on the package string, so a null pkg throws NullPointerException. Each call creates
     * a new processor; no instance is shared between calls. Several packages can share one
     * processor class, and the plain app cases pass the matching constant to
     * BasicAppNotificationProcessor. Unknown packages yield null.
     */
    public static NotificationProcessor getProcessor(@NonNull String pkg) {
        switch (pkg) {
            case PACKAGE_NAME_OUTLOOK:
            case PACKAGE_NAME_INBOX:
            case PACKAGE_NAME_YAHOO:
            case PACKAGE_NAME_AOL:
            case PACKAGE_NAME_GMAIL:
            case PACKAGE_NAME_DEFAULT_EMAIL:
            case PACKAGE_NAME_DEFAULT_EMAIL_SAMSUNG_S5:
                // Seven email packages, PACKAGE_NAME_OUTLOOK through
                // PACKAGE_NAME_DEFAULT_EMAIL_SAMSUNG_S5, fall through to this single
                // EmailProcessor, which receives no category argument.
                return new EmailProcessor();

            case PACKAGE_NAME_FACEBOOK_MESSENGER:
                return new FBMessengerProcessor();

            case PACKAGE_NAME_WHATSAPP:
                return new WhatsAppNotificationProcessor();

            case PACKAGE_NAME_CALENDAR:
            case PACKAGE_NAME_CALENDAR_SAMSUNG_S5:
                // Both calendar packages share one processor; neither is tied to
                // NOTIFICATION_TYPE_CALENDAR through getPackageName.
                return new CalendarNotificationProcessor();

            case PACKAGE_NAME_SNAPCHAT:
                return new SnapChatNotificationProcessor();

            case PACKAGE_NAME_UBER:
                return new UberCabNotificationProcessor();

            case PACKAGE_NAME_INSTAGRAM:
                return new InstagramNotificationProcessor();

            case PACKAGE_NAME_HANGOUTS:
                return new HangoutsNotificationProcessor();

            case PACKAGE_NAME_FACEBOOK:
                return new FacebookNotificationProcessor();

            case PACKAGE_NAME_WECHAT:
                return new WeChatNotificationProcessor();

            case PACKAGE_NAME_KIKCHAT:
                return new KikChatNotificationProcessor();

            case PACKAGE_NAME_NEXUS_CLOCK:
            case PACKAGE_NAME_SAMSUNG_CLOCK:
                // Both clock packages fall through to the same processor, and no constant returns
                // either package.
                return new SystemClockNotificationProcessor();

            case PACKAGE_NAME_SAMSUNG_MMS:
                // PACKAGE_NAME_SAMSUNG_MMS is the only package handled by MmsProcessor.
                return new MmsProcessor();

            case PACKAGE_NAME_TWITTER:
                // From here on, each app package builds a BasicAppNotificationProcessor around its
                // own constant. The constant passed must be the one whose getPackageName returns
                // this case's package.
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_TWITTER);

            case PACKAGE_NAME_BUMBLE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_BUMBLE);

            case PACKAGE_NAME_SKYPE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_SKYPE);

            case PACKAGE_NAME_SLACK:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_SLACK);

            case PACKAGE_NAME_TINDER:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_TINDER);

            case PACKAGE_NAME_GLIDE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_GLIDE);

            case PACKAGE_NAME_HINGE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_HINGE);

            case PACKAGE_NAME_NTOUCH:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_NTOUCH);

            case PACKAGE_NAME_COFFEE_MEETS_BAGEL:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_COFFEE_MEETS_BAGEL);

            case PACKAGE_NAME_FANDUEL:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_FANDUEL);

            case PACKAGE_NAME_DRAFT_KINGS:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_DRAFT_KINGS);

            case PACKAGE_NAME_INNO_CAPTION:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_INNO_CAPTION);
            case PACKAGE_NAME_IFTTT:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_IFTTT);
            case PACKAGE_NAME_BBM:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_BBM);

            case PACKAGE_NAME_GOOGLE_VOICE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_GOOGLE_VOICE);
            case PACKAGE_NAME_GOOGLE_KEEP:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_GOOGLE_KEEP);
            case PACKAGE_NAME_TEXTME:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_TEXTME);

            case PACKAGE_NAME_LINKEDIN:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_LINKEDIN);

            case PACKAGE_NAME_LYFT:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_LYFT);

            case PACKAGE_NAME_VENMO:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_VENMO);

            case PACKAGE_NAME_KAKAOTALK:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_KAKAOTALK);

            case PACKAGE_NAME_PINTEREST:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_PINTEREST);

            case PACKAGE_NAME_AIRBNB:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_AIRBNB);

            case PACKAGE_NAME_EBAY:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_EBAY);

            case PACKAGE_NAME_YELP:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_YELP);

            case PACKAGE_NAME_AMAZON:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_AMAZON);

            case PACKAGE_NAME_YOUTUBE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_YOUTUBE);

            case PACKAGE_NAME_TIGERTEXT:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_TIGERTEXT);

            case PACKAGE_NAME_LINE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_LINE);

            case PACKAGE_NAME_GROUPON:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_GROUPON);

            case PACKAGE_NAME_LEADING2LEAN:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_LEADING2LEAN);

            case PACKAGE_NAME_TEXTNOW:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_TEXTNOW);

            case PACKAGE_NAME_OKCUPID:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_OKCUPID);

            case PACKAGE_NAME_TUMBLR:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_TUMBLR);

            case PACKAGE_NAME_PANDORA:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_PANDORA);

            case PACKAGE_NAME_PAYPAL:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_PAYPAL);

            case PACKAGE_NAME_GROUPME:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_GROUPME);

            case PACKAGE_NAME_SOUNDCLOUD:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_SOUNDCLOUD);

            case PACKAGE_NAME_P3_MOBILE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_P3_MOBILE);

            case PACKAGE_NAME_CNN:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_CNN);

            case PACKAGE_NAME_HUFFINGTONPOST:
                // The package constant and the enum constant have different names here:
                // PACKAGE_NAME_HUFFINGTONPOST maps to NOTIFICATION_TYPE_HUFFPOST.
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_HUFFPOST);

            case PACKAGE_NAME_YAHOO_NEWS:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_YAHOO_NEWS);

            case PACKAGE_NAME_NEW_YORK_TIMES:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_NEW_YORK_TIMES);

            case PACKAGE_NAME_GOOGLE_NEWS:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_GOOGLE_NEWS);

            case PACKAGE_NAME_FOX_NEWS:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_FOX_NEWS);

            case PACKAGE_NAME_FANDANGO:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_FANDANGO);

            case PACKAGE_NAME_KAYAK:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_KAYAK);

            case PACKAGE_NAME_TEXT_FREE:
                // Another naming difference: PACKAGE_NAME_TEXT_FREE maps to
                // NOTIFICATION_TYPE_TEXTFREE.
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_TEXTFREE);

            case PACKAGE_NAME_VINE:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_VINE);

            case PACKAGE_NAME_SIGNAL:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_SIGNAL);

            case PACKAGE_NAME_VIBER:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_VIBER);

            case PACKAGE_NAME_HAMILTON_CAPTEL:
                return new BasicAppNotificationProcessor(NOTIFICATION_TYPE_HAMILTON_CAPTEL);

            default:
                // Returned for any package outside the cases above, which are the packages
                // isSupportedNotification rejects.
                return null;
        }
    }
}
