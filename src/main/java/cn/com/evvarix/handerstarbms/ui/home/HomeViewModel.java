/*
 * Holds no state or behaviour of its own; it is a bare ViewModel type for the home screen.
 */
package cn.com.evvarix.handerstarbms.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
