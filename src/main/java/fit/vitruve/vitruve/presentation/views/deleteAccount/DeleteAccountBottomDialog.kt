/*
 * Shows a bottom sheet asking the user to confirm account deletion, and reacts to the result. The
 * fragment lifecycle drives it: onCreate sets the transparent sheet theme, onCreateView returns
 * the lazily inflated binding, and onViewCreated stretches the sheet to full height, forces it
 * open when shown, then wires the buttons and the result observer. Pressing delete shows a
 * progress bar and asks DeleteAccountViewModel to delete using the session token. The view model's
 * LiveData then either sends the user to LoginActivity after clearing preferences, or hides the
 * bar and shows an error.
 */
package fit.vitruve.vitruve.presentation.views.deleteAccount

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.BottomDialogDeleteUserBinding
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.views.login.LoginActivity

/**
 * Use the [DeleteAccountBottomDialog.show] method to show this dialog
 */
class DeleteAccountBottomDialog : BottomSheetDialogFragment() {

    /**
     * Getter with no backing field, so each access asks getInjected() again and reads whatever
     * session is current at that moment.
     */
    private val sessionData: SessionData
        get() = getInjected()

    /**
     * Scoped to this fragment; the factory lambda supplies the injected instance whenever the
     * ViewModel store has none yet.
     */
    private val deleteAccountViewModel: DeleteAccountViewModel by viewModels {
        ViewModelFactory { getInjected<DeleteAccountViewModel>() }
    }

    private val binding by lazy{
        BottomDialogDeleteUserBinding.inflate(layoutInflater)
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.Theme_Vitruve_TransparentBottomSheetDialogTheme
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutParams = view.layoutParams
        // MATCH_PARENT height, together with the expanded state set on show, makes the sheet fill
        // the screen instead of stopping at its peek height.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams = layoutParams
        // The listener runs only once the dialog is shown, because the bottom sheet container
        // exists only then; the safe call skips expansion if it is not found.
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog
                .findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet?.let {
                BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

         setUpUi()
    }

    private fun setUpUi() {
        setUpGoBackButton()
        setUpDeleteButton()
        observeDeletingAccount()
    }

    private fun setUpGoBackButton(){
        binding.goBackButtonDeleteUser.setOnClickListener {
            dismiss()
        }
    }

    private fun setUpDeleteButton(){
        binding.deleteAccountButtonDeleteUser.setOnClickListener {
            binding.loadingProgressBarDeleteUser.show()
            // The token is read at click time, not when the dialog opens.
            deleteAccountViewModel.deleteAccount(sessionData.token)
        }
    }

    private fun observeDeletingAccount(){
        // Tied to the view lifecycle, so the observer is removed with the view; LiveData
        // redelivers the last result to a newly attached observer.
        deleteAccountViewModel.deleteUserLiveData.observe(viewLifecycleOwner) {
            when(it){
                is ResultWithError.Success -> {
                    binding.loadingProgressBarDeleteUser.hide()
                    // Preferences are cleared before LoginActivity starts, and the host activity
                    // is finished so Back cannot return to it.
                    AppPreferencesFactory.create(requireContext()).removeSharedPreferences()

                    val intent = Intent(requireActivity(), LoginActivity::class.java)
                    requireActivity().startActivity(intent)
                    requireActivity().finish()
                }
                is ResultWithError.Error -> {
                    binding.loadingProgressBarDeleteUser.hide()
                    showError(it.errorValue)
                }
                else->{}
            }
        }
    }
    
  companion object{
      /**
       * The tag names this fragment in the FragmentManager.
       */
      fun show(fm: FragmentManager) {
          val dialog = DeleteAccountBottomDialog()
          dialog.show(fm, "DeleteAccountBottomDialog")
      }
  }
}
