/*
 * Keeps an application context that callers pass in through its setter, for the lifetime of this
 * view model.
 */
package elverix.nothilfe.gui.ui.main.emergency.viewmodel;

import android.content.Context;

import androidx.lifecycle.ViewModel;

public class EmergencyViewModel extends ViewModel {

    private Context applicationContext;

    public void setApplicationContext(Context _applicationContext) {
        applicationContext = _applicationContext;
    }
}
