/*
 * Camera scanning screen built on the ZXing-based scanner fragment. It adds a header with a back
 * button and a torch toggle, a fading white target frame, and pulsing status text to the scanner's
 * view. When the base fragment reports a decoded result through the callback set in onCreate,
 * scanning stops, the frame turns green and the text changes to the found-link title. Two seconds
 * later the decoded text is stored in a result intent under
 * QRScannerPreResultsFragment.RESULT_LINK, and a back key press is dispatched to the activity. A
 * result must not arrive before onCreateView, because setLinkFound uses the views looked up there.
 */
package com.zalnovio.app.pages.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.map.MapDisplayUtils;
import com.zalnovio.app.pages.qrcode.zxingfragmentlib.BarCodeScannerFragment;
import com.zalnovio.app.views.ActionsContainer;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

public class QRScannerFragment extends BarCodeScannerFragment {

    /**
     * Target frame image, which is white and fading while scanning and green once a code is found.
     */
    private ImageView smallFrame;
    /**
     * Torch state is tracked only here: each press of the torch action flips it and passes the new
     * value to setTorch.
     */
    private boolean torchState = false;
    /**
     * One animation instance is loaded once per view and started on both the frame and the status
     * text, so the two pulse together.
     */
    private Animation fadeInOutAnimation;
    /**
     * Status text below the scanner; it is assigned in setBottomHeader, so it is null until
     * onCreateView has run.
     */
    private TextView scanningForLink;
    private MapDisplayUtils.HeaderViewHolder mHeaderHolder;


    /**
     * Registers the result callback before any view exists; the callback relies on smallFrame and
     * scanningForLink, which onCreateView sets later.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setmCallBack(new IResultCallback() {

            @Override
            public void result(Result lastResult) {

                // Switches the screen to its found state before the delayed return is scheduled.
                setLinkFound();

                // Shows the raw decoded text to the user as a long toast.
                Toast.makeText(QRScannerFragment.this.getActivity(), lastResult.toString(), Toast.LENGTH_LONG).show();
                Handler h = new Handler();
                // return the scanned link to the caller and close the scanner after a short delay
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment can be detached during the two-second delay, and without
                        // this check getActivity() would be null in the lines below.
                        if (getActivity() == null) {
                            return;
                        }
                        Intent returnIntent = new Intent();
                        // QRScannerPreResultsFragment.onActivityResult reads the link under this
                        // key.
                        returnIntent.putExtra(QRScannerPreResultsFragment.RESULT_LINK, lastResult.toString());
                        // The result is set before the back press so it is already in place when
                        // the activity is left.
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        // A down-then-up pair of back key events imitates a full press of the
                        // hardware back button.
                        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                }, 2000);

            }
        });
    }

    /**
     * The animation is loaded before setWhiteFadingFrame and setBottomHeader start it, and colors
     * are applied only after every header and frame view has been set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = super.onCreateView(inflater, container, savedInstance);
        smallFrame = (ImageView)view.findViewById(R.id.smallFrame);
        fadeInOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out_repetetive);
        setUpperHeader(view);
        setWhiteFadingFrame();
        setBottomHeader(view);
        LayoutApplier.getInstance().applyColors(view);
        return view;
    }

    /**
     * Both animations are cleared so the green frame and the found title stay steady; the text
     * color is a fixed green and does not come from the layout colors.
     */
    protected void setLinkFound(){
        stopScan();
        smallFrame.setImageResource(R.drawable.original_frame_green);
        smallFrame.clearAnimation();
        scanningForLink.clearAnimation();
        String text = LocalizationManager.getInstance().getTranslatedString("HtmlTextQRScanLinkFoundTitle",null,null);
        scanningForLink.setText(text);
        scanningForLink.setTextColor(Color.parseColor("#9BFD01"));
    }

    protected void setWhiteFadingFrame(){
        smallFrame.setImageResource(R.drawable.original_frame_white);
        smallFrame.startAnimation(fadeInOutAnimation);
    }

    /**
     * Builds the top bar through MapDisplayUtils; if no holder comes back, neither the back button
     * nor the torch action is added.
     */
    protected void setUpperHeader(View view){
        mHeaderHolder = MapDisplayUtils.setHeader((ViewGroup)view.findViewById(R.id.upperHeaderContainer),
                LocalizationManager.getInstance().getTranslatedString("HtmlTextQRScanTitle",null,null));
        if (mHeaderHolder == null) {
            return;
        }
        mHeaderHolder.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches the same down/up back key pair that the result callback uses, so the
                // header button behaves like the device back button.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        // The actions container is found from the header's root view, made visible, and then
        // filled with a single torch action.
        ActionsContainer ac = (ActionsContainer) mHeaderHolder.getRootView().findViewById(R.id.actions_container);
        ac.setVisibility(View.VISIBLE);

        List<IPageEnvironment.Action> actions = new ArrayList<IPageEnvironment.Action>();
        actions.add(new IPageEnvironment.Action.Builder()
                        .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                            @Override
                            public void onActionPressed(IPageEnvironment.Action action) {
                                // The stored state is flipped before setTorch is called, so the
                                // first press (from false) asks for the torch to turn on.
                                torchState = !torchState;
                                setTorch(torchState);
                            }
                        })
                        .setActionIcon(R.drawable.torch_on)
                        .setActionmToggledIcon(R.drawable.torch_off)
                        .setActionId(8)
                        .setActionTitle("Torch",null)
                        .setActionPriority(1)
                        .setActionToggle(false)
                        .build()
        );
        ac.buildAction(actions);

    }
    /**
     * Sets scanningForLink here, which is why setLinkFound cannot run before this method.
     */
    protected void setBottomHeader(View view){
        String text = LocalizationManager.getInstance().getTranslatedString("HtmlTextQRScanBottomBarScanningTitle", null, null);
        scanningForLink =(TextView)view.findViewById(R.id.scanningForLinkTextView);
        scanningForLink.setText(text);
        scanningForLink.startAnimation(fadeInOutAnimation);
    }
}
