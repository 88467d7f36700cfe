/*
 * Holds no state or behaviour of its own; it is a bare ViewModel type for the notifications
 * screen.
 */
package cn.com.evvarix.handerstarbms.ui.notifications;

import androidx.lifecycle.ViewModel;

public class NotificationsViewModel extends ViewModel {
}
