package com.tortazo.administrator.login;

/**
 * Plays one's own recording, the same way PlayActivity plays anyone's.
 */
public class PlayRecordActivity extends PlayActivity {
}
