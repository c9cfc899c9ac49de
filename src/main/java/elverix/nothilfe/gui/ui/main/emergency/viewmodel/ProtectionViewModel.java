/*
 * A view model with no state and only an empty constructor.
 */
package elverix.nothilfe.gui.ui.main.emergency.viewmodel;

import androidx.lifecycle.ViewModel;

public class ProtectionViewModel extends ViewModel {

    public ProtectionViewModel() {}
}
