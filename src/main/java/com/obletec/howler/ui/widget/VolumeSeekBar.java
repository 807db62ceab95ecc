/*
 * Wraps a SeekBar and a volume icon, inflated from one layout, into a single widget. Its inner
 * listener holds progress at or above minVolume and switches the icon between up, at maxVolume,
 * and down, below it. It then forwards events to the listener set from outside. Both limits are
 * ignored until their setters run.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obletec.howler.R;

public class VolumeSeekBar extends FrameLayout {
    private static final String TAG = "VolumeSeekBar";

    // use this as non-initialized value
    private static final int NOT_SET = -1;

    private SeekBar volumeSeekBar;
    private ImageView volumeImageView;

    /**
     * -1 doubles as the unset marker, so a limit of -1 is never applied.
     */
    private int minVolume = NOT_SET, maxVolume = NOT_SET;
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;

    public VolumeSeekBar(Context context) {
        super(context);
        init();
    }

    public VolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VolumeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with this view as root attaches the layout's children straight to this
        // FrameLayout.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.volume_seek_bar, this);
        volumeImageView = rootView.findViewById(R.id.volume_image_view);
        volumeSeekBar = rootView.findViewById(R.id.volume_seek_bar);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress below minVolume is pushed back up to minVolume. That change comes
                // through here itself, so this call stops.
                if (minVolume != NOT_SET && progress < minVolume) {
                    volumeSeekBar.setProgress(minVolume);
                    return;
                }

                // The icon only tracks progress once setMaxVolume has run, and it shows volume up
                // only at exactly the maximum.
                if (maxVolume != NOT_SET) {
                    if (progress == maxVolume)
                        volumeImageView.setImageResource(R.drawable.ic_volume_up_black_24dp);
                    else
                        volumeImageView.setImageResource(R.drawable.ic_volume_down_black_24dp);
                }

                // A clamped value is not forwarded by the outer call; the outside listener sees
                // minVolume from the nested call instead.
                if (onSeekBarChangeListener != null)
                    onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (onSeekBarChangeListener != null)
                    onSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (onSeekBarChangeListener != null)
                    onSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }
        });
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.onSeekBarChangeListener = listener;
    }

    /**
     * Programmatic changes also reach onProgressChanged, so values below minVolume are clamped
     * here too.
     */
    public void setProgress(int volume) {
        volumeSeekBar.setProgress(volume);
    }

    public int getProgress() {
        return volumeSeekBar.getProgress();
    }

    public void setMinVolume(int volume) {
        this.minVolume = volume;
    }

    /**
     * Also sets the SeekBar's upper bound, keeping maxVolume and the bar's maximum equal. The icon
     * is not refreshed until progress next changes.
     */
    public void setMaxVolume(int volume) {
        this.maxVolume = volume;
        volumeSeekBar.setMax(volume);
    }
}
