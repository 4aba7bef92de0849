/*
 * Defines an activity that adds nothing to Capacitor's BridgeActivity, inheriting all its
 * behavior.
 */
package app.alsalix.messenger;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
