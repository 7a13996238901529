/*
 * Shows a screen where a code is typed or scanned from a QR code and redeemed, then removes itself
 * from its fragment manager. redeem handles a few fixed codes locally. Any other code goes to the
 * catalog manager, whose Single runs on the io scheduler and reports on the main thread to a
 * RedeemResultObserver. That observer opens the redeemed tour through the host activity's
 * RedeemCallback, or shows a toast or dialog. Input controls are disabled while a request runs and
 * re-enabled when it ends. View fields are nulled in onDestroyView, so the button helpers check
 * mRedeemForm before touching them.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.qrcode.QRScanView;
import com.cynovik.guide.util.AppReviewUtil;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.museum.ConfigActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.InterruptedIOException;

import org.apache.commons.lang3.StringUtils;

public class RedeemFragment extends Fragment {

    /**
     * Bundle key for a code passed to newInstance; onViewCreated fills the input with it and
     * redeems it at once.
     */
    private static final String ARG_CODE = "arg_code";
    /**
     * Host activity, cast in onAttach; handed to each new RedeemResultObserver and told in
     * onDetach when the fragment goes away.
     */
    private RedeemCallback mCallback;

    /**
     * Keeps the code in the arguments so it is still there after recreation; a null or blank code
     * just leaves the input prefilled from Settings.
     */
    public static RedeemFragment newInstance(final String code) {
        final RedeemFragment redeemFragment = new RedeemFragment();
        final Bundle args = new Bundle();

        args.putString(ARG_CODE, code);
        redeemFragment.setArguments(args);

        return redeemFragment;
    }


    /**
     * Returns true when a fixed code was handled or a request was started, and false for a null or
     * empty code or when the catalog manager gives no Single. The fixed strings are checked first,
     * all but reset ignoring case, and make no network call. For example, typing DDDD flips the
     * beacon debug flag, disables the controls and closes the fragment.
     */
    public boolean redeem(final String code) {
        Single<? extends RedeemResult> resultObservable = null;
        if (code == null) {
            return false;
        } else if (code.length() == 0) {
            return false;
        } else if ("2009".equalsIgnoreCase(code)) {
            LfyMaster.getInstance().getPaymentManager().setCouponId(code);
            disableButtons();
            dismiss();
            return true;
        } else if ("dddd".equalsIgnoreCase(code)) {
            // toggles beacon debugging
            BaseBeaconManager.sDebugBeacons = !BaseBeaconManager.sDebugBeacons;
            disableButtons();
            dismiss();
            return true;
        } else if ("cccc2009".equalsIgnoreCase(code)) {
            startActivity(new Intent(getActivity(), ConfigActivity.class));
            disableButtons();
            dismiss();
            return true;
        } else if ("reset".equals(code)) {
            // Unlike the other fixed codes, this one leaves the controls enabled and the fragment
            // open.
            GuideApp.reset(requireContext());
            return true;
        } else if ("rate".equalsIgnoreCase(code)) {
            Toast.makeText(getActivity(), AppReviewUtil.isAppReviewDone(getActivity()) ? "You have rated the app." : "You haven't rated the app", Toast.LENGTH_SHORT).show();
            disableButtons();
            dismiss();
            return true;
        }
        resultObservable = LfyMaster.getInstance().getCatalogManager().redeemCode(code);

        if (resultObservable != null) {
            // Only one request stays live: an earlier observer still running is disposed, so its
            // result can no longer open a tour or show a dialog.
            if (mObserver != null && !mObserver.isDisposed()) {
                mObserver.dispose();
            }
            // The observer keeps the fragment manager, context and callback taken at this moment,
            // so it can still report after the fragment has been removed, until onDetach disposes
            // it.
            mObserver = new RedeemResultObserver(getFragmentManager(), getContext(), mCallback);
            // The request runs on the io scheduler and its callbacks on the main thread. Controls
            // are disabled on subscribe and re-enabled in doFinally once the request succeeds,
            // fails or is disposed. On success the fragment removes itself before the observer
            // handles the result.
            resultObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((disposable) -> disableButtons())
                    .doFinally(() -> enableButtons())
                    .doOnSuccess(redeemResult -> dismiss())
                    .subscribe(mObserver);
        } else {
            // A null Single is reported with the same toast as an invalid code.
            Toast.makeText(getActivity(), R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
        }
        return resultObservable != null ? true : false;
    }


    private View mBtnEnterCode;
    private View mBtnQRcode;
    private View mRedeemForm;
    private EditText mRedeemInput;
    private View mBtnRedeem;
    private QRScanView mQRScanView;
    /**
     * Observer of the current request, kept so a new redeem or onDetach can dispose it.
     */
    private DisposableSingleObserver<RedeemResult> mObserver;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.redeem_fragment, container, false);

        mBtnEnterCode = view.findViewById(R.id.btn_enter_code);
        // Typed-code mode is selected at first; showQRCode and the enter-code button swap this
        // selection.
        mBtnEnterCode.setSelected(true);
        mBtnQRcode = view.findViewById(R.id.btn_qrcode);
        mRedeemForm = view.findViewById(R.id.redeem_form);
        mRedeemInput = view.findViewById(R.id.redeem_input);
        mBtnRedeem = view.findViewById(R.id.btn_redeem_invitation);
        mQRScanView = view.findViewById(R.id.qrscan_view);

        // Prefills the invitation code that the observer last saved after a successful redeem;
        // append leaves the cursor after it.
        mRedeemInput.append(Settings.getInstance().getInvitationCode());

        // A tap anywhere in the container focuses the input and opens the keyboard, but only while
        // the typed form is shown rather than the scanner.
        view.findViewById(R.id.input_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRedeemForm.getVisibility() == View.VISIBLE) {
                    mRedeemInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mRedeemInput, 0);
                }
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        initViews();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A code from the arguments is redeemed by simulating a click on the redeem button, so it
        // passes the same non-empty check as a user tap.
        Bundle args = getArguments();
        if (args != null) {
            if (StringUtils.isNotBlank(args.getString(ARG_CODE, null))) {
                mRedeemInput.setText(args.getString(ARG_CODE, null));
                mBtnRedeem.performClick();
            }
        }
    }

    /**
     * commitAllowingStateLoss lets the removal go through even when a result arrives after the
     * fragment's state was saved.
     */
    private void dismiss() {
        getFragmentManager().beginTransaction()
                .remove(this)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commitAllowingStateLoss();
    }

    /**
     * mRedeemForm is null once the view is destroyed, so a request ending later changes nothing
     * here. While the scanner is visible, init is called on it again; otherwise focus returns to
     * the input.
     */
    private void enableButtons() {
        if (mRedeemForm != null) {
            mRedeemInput.setEnabled(true);
            mBtnEnterCode.setEnabled(true);
            mBtnQRcode.setEnabled(true);
            mBtnRedeem.setEnabled(true);
            if (mQRScanView.getVisibility() == View.VISIBLE){
                mQRScanView.init();
            } else {
                mRedeemInput.requestFocus();
            }
        }
    }

    /**
     * Blocks new input and mode switches while a code is handled; this does nothing once the view
     * is destroyed.
     */
    private void disableButtons() {
        if (mRedeemForm != null) {
            mRedeemInput.setEnabled(false);
            mBtnEnterCode.setEnabled(false);
            mBtnQRcode.setEnabled(false);
            mBtnRedeem.setEnabled(false);
        }
    }

    private void initViews() {
        mRedeemInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action redeems; any other action returns false so its
                // default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    redeem(v.getText().toString());
                    return true;
                } else
                    return false;
            }
        });
        mBtnEnterCode.setOnClickListener((v) -> {
            // Switching back from scanning hides and releases the scanner and shows the form
            // again; a tap while the form is already visible does nothing.
            if (mRedeemForm != null && mRedeemForm.getVisibility() != View.VISIBLE) {
                mRedeemInput.setEnabled(true);
                mBtnEnterCode.setSelected(true);
                mBtnQRcode.setSelected(false);
                mQRScanView.setVisibility(View.GONE);
                mRedeemForm.setVisibility(View.VISIBLE);
                mQRScanView.stopAndRelease();
            }
        });
        mBtnQRcode.setOnClickListener((v) -> {
            if (mQRScanView.getVisibility() != View.VISIBLE) {
                // Camera permission is checked first. showQRCode runs now if the permission is
                // held, or after the user grants it.
                RedeemFragmentPermissionsDispatcher.showQRCodeWithPermissionCheck(RedeemFragment.this);
            }
        });
        mBtnRedeem.setOnClickListener((v) -> {
            // Empty input is ignored here; redeem would also return false for it.
            if (mRedeemInput.getText().length() != 0) {
                redeem(mRedeemInput.getText().toString());
            }
        });
        // Each barcode found is redeemed as its display text, under the same rules as a typed
        // code.
        mQRScanView.setOnBarcodeFoundListener((handler) -> redeem(handler.getResult().getDisplayResult()));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so that a granted camera request can still show the scanner.
        RedeemFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Shows the scanner in place of the form and disables typing. It is package-private so the
     * permission dispatcher can call it once camera permission is held.
     */
    void showQRCode() {
        mRedeemInput.setEnabled(false);
        mQRScanView.init();
        mBtnEnterCode.setSelected(false);
        mBtnQRcode.setSelected(true);
        mQRScanView.setVisibility(View.VISIBLE);
        mRedeemForm.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scanner is released only if visible, since switching to the form already releases
        // it. Nulling the views lets enableButtons and disableButtons detect a destroyed view.
        mRedeemInput.setEnabled(false);
        if (mQRScanView.getVisibility() == View.VISIBLE) {
            mQRScanView.stopAndRelease();
        }
        mBtnEnterCode = null;
        mBtnQRcode = null;
        mRedeemForm = null;
        mRedeemInput = null;
        mBtnRedeem = null;
        mQRScanView = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement RedeemCallback.
        mCallback = (RedeemCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is told first. Then the reference is dropped and any running request is
        // disposed, so its observer gets no result.
        mCallback.onRedeemDetach();
        mCallback = null;
        if (mObserver != null && !mObserver.isDisposed()) {
            mObserver.dispose();
        }
    }

    /**
     * Implemented by the host activity: openRedeemGuide receives the tour to open, and
     * onRedeemDetach is called when the fragment detaches.
     */
    public interface RedeemCallback {
        public void openRedeemGuide(LfyCatalogItem targetTour);

        void onRedeemDetach();
    }

    /**
     * Shown when a redeemed test tour is already downloaded. Both buttons open that tour through
     * the activity's callback; the remove button first clears its cached download.
     */
    public static class RemoveTourDialog extends androidx.fragment.app.DialogFragment {
        private final static String ARG_REMOVE_TOUR = "arg_remove_tour";
        private LfyCatalogItem mRemoveTour;

        private void testTour() {
            // Checked with instanceof, so a host without the callback gets no call.
            if (getActivity() instanceof RedeemCallback) {
                RedeemCallback callback = (RedeemCallback) getActivity();
                callback.openRedeemGuide(mRemoveTour);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.dialog_title_remove_tour)
                    .setMessage(R.string.dialog_message_remove_tour)
                    .setNegativeButton(R.string.btn_remove_tour, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no tour read from the arguments, the remove button neither
                            // clears a cache nor opens a tour.
                            if (mRemoveTour != null) {
                                LfyMaster.getInstance().getDownloadManager().removeCacheForGuide(mRemoveTour);
                                testTour();
                            }
                        }
                    })
                    .setPositiveButton(R.string.btn_reuse, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            testTour();
                        }
                    })
                    .setCancelOnTouchOutside(false);
            return alertDialog.create();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                // Reads the tour placed here by RedeemResultObserver. If the arguments are missing
                // or hold another type, the exception is printed and the dialog is dismissed.
                mRemoveTour = (LfyCatalogItem) getArguments().getSerializable(ARG_REMOVE_TOUR);
            } catch (Exception e) {
                e.printStackTrace();
                dismiss();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mRemoveTour = null;
        }

        @Override
        public void onPause() {
            super.onPause();
            // The dialog does not outlive a pause; it is dismissed even if the state has already
            // been saved.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Turns a redeem result into one action on the main thread: open a tour, offer the
     * remove-or-reuse dialog, or show an invalid-code toast or a network error dialog.
     */
    public static class RedeemResultObserver extends DisposableSingleObserver<RedeemResult> {
        private final FragmentManager mFragmentManager;
        private final Context mContext;
        private final RedeemCallback mRedeemCallback;

        public RedeemResultObserver(final FragmentManager fragmentManager, final Context context, final RedeemCallback redeemCallback) {
            mFragmentManager = fragmentManager;
            mContext = context;
            mRedeemCallback = redeemCallback;
        }

        @Override
        public void onSuccess(final RedeemResult redeemResult) {
            // A test tour that is already downloaded asks what to do with the cached copy. A
            // finished game with team id 0 counts as invalid, and anything else opens the tour.
            if (redeemResult instanceof RedeemResultSingleItem) {
                final LfyCatalogItem item = ((RedeemResultSingleItem) redeemResult).item;
                final LfyMaster lfyMaster = LfyMaster.getInstance();
                if (item.getTestCode() != null && lfyMaster.getDownloadManager().isDownloadedItem(item)) {
                    // test tour already downloaded: ask whether to remove or reuse it
                    Settings.getInstance().saveInvitationCode(redeemResult.code);
                    // The tag check keeps a second dialog from opening when a code is redeemed
                    // again before the first dialog is closed.
                    if (mFragmentManager.findFragmentByTag("remove_tour_dialog") == null) {
                        Bundle bundle = new Bundle();
                        // This key must equal RemoveTourDialog.ARG_REMOVE_TOUR, which the dialog's
                        // onAttach reads.
                        bundle.putSerializable("arg_remove_tour", item);
                        DialogFragment removeTourDialog = new RemoveTourDialog();
                        removeTourDialog.setArguments(bundle);
                        removeTourDialog.show(mFragmentManager, "remove_tour_dialog");
                    }
                } else if (item.getGameInfo() != null && StringUtils.equalsIgnoreCase(item.getGameInfo().gameStatus, "FINISHED")
                        && item.getGameInfo().teamId == 0) {
                    Toast.makeText(mContext, R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
                } else {
                    if (item.getGameInfo() != null && item.getGameInfo().invitationCode != null) {
                        EventUtil.logRedeemGameCode(mContext, item.getGameInfo().invitationCode, true);
                    }
                    // The code is saved only when a tour is opened or offered, so the input is
                    // prefilled with it next time.
                    Settings.getInstance().saveInvitationCode(redeemResult.code);
                    mRedeemCallback.openRedeemGuide(item);
                }
            } else if (redeemResult instanceof RedeemResultVoucher) {
                EventUtil.logRedeemVoucherCode(mContext, redeemResult.code, true);
                final RedeemResultVoucher voucher = (RedeemResultVoucher) redeemResult;
                // A voucher opens a tour only when it holds exactly one. With zero or several
                // tours, only the log event happens.
                if (voucher.tours.size() == 1) {
                    mRedeemCallback.openRedeemGuide(voucher.tours.get(0));
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Throwable e) {
            // A rejected code logs a failed game-code redeem and shows the invalid-code toast.
            if (e instanceof InvalidInvitationCodeException || e instanceof InvalidResponseCodeException) {
                EventUtil.logRedeemGameCode(mContext, null, false);
                Toast.makeText(mContext, R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
            } else if (e instanceof InterruptedIOException) { // interrupted requests are ignored
            } else {
                e.printStackTrace();
                // Any other error shows a network error dialog, and an exception thrown while
                // showing it is swallowed.
                try {
                    DialogFragment dialog = new NetworkErrorDialog();
                    dialog.show(mFragmentManager, "error_dialog");
                } catch (Exception ex) {
                }
            }
        }
    }
}
