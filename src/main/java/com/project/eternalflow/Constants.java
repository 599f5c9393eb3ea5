/*
 * Action strings used between the activity and the notification service. ACTION values name the
 * service's start and stop intents, the notification's button intents and the EventBus messages
 * relayed to the activity. SCOMMAND values are commands the activity sends to the bound service so
 * it redraws or removes the notification.
 */
package com.project.eternalflow;

public class Constants {
    public interface ACTION {
        String MAIN_ACTION = "com.project.eternalflow.action.main";
        String PLAY_ACTION = "com.project.eternalflow.action.play";
        String RESET_ACTION = "com.project.eternalflow.action.reset";
        String STARTFOREGROUND_ACTION = "com.project.eternalflow.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.project.eternalflow.action.stopforeground";
    }

    public interface SCOMMAND {
        String PLAY_ACTION = "com.project.eternalflow.scommand.play";
        String PAUSE_ACTION = "com.project.eternalflow.scommand.pause";
        String RESET_ACTION = "com.project.eternalflow.scommand.reset";
        String STOPFOREGROUND_ACTION = "com.project.eternalflow.scommand.stopforeground";
    }

    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;
    }
}
