/*
 * Callback contract for background mail service tasks: start, percentage progress, and completion
 * with a success flag, result object, action and error code, or interruption with a reason. The
 * nested interfaces add hooks for account queries and for mail list queries.
 */
package com.zendavel.qmail.main;

public interface IQmailServiceListener {
    int PROGRESS_START = 0;
    int PROGRESS_END = 100;

    /* On start */
    void onTaskStart();

    /* On task updates */
    void onTaskProgress(int percentage);

    /* on task completed */
    void onTaskComplete(boolean resultComplete, Object obj, int action, int errorCode);


    void onTaskInterrupted(String reason);

    interface IQmailQueryAccountListener extends IQmailServiceListener {
        void noAccountDetected();
        void resetAccount();
        void showMessageDialogue(int dialogueLabel);
    }

    interface IQmailQueryMailListListener extends IQmailServiceListener {
        void invokeValidateStep(String validateName, String detail);
        void folderNotExist();
        void onNotificationCompleted(int position);

        void showSwipeRefresh(boolean isShow);

        void showValidateInfo(boolean showMessage);

        void accountNotExist();
    }
}
