/*
 * Keeps stickers in the database through StickerDAO and refreshes single stickers from the server.
 * Local writes block until the DAO's write completes and wrap failures in AppError. A remote
 * refresh merges the response into the stored sticker, saves it, and then tells both the listeners
 * registered here, through the main-thread handler, and the caller's own listener. getAllStickers
 * returns stickers in a fixed display order.
 */
package com.obletec.howler.sticker;

import com.obletec.howler.AppError;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sticker manager
 * <p>
 * Keep and maintain local stickers and update them from remote
 */
public class StickerManager {
    private final StickerDAO stickerDAO;
    private final HttpClient httpClient;
    private final Handler mainHandler;
    /**
     * A copy-on-write set lets listeners be added or removed while a notification loop is
     * iterating, and it keeps a listener that is added twice only once.
     */
    private final Set<StickerUpdateListener> onStickerUpdateListeners =
            new CopyOnWriteArraySet<>();

    public StickerManager(StickerDAO stickerDAO, HttpClient httpClient, Handler mainHandler) {
        this.stickerDAO = stickerDAO;
        this.httpClient = httpClient;
        this.mainHandler = mainHandler;
    }

    public void updateStickers(List<Sticker> stickers) throws AppError{
        for (Sticker sticker : stickers) {
            // Each sticker is matched to a stored one by its id field, with one DAO read per
            // sticker.
            Sticker existedSticker = getStickerById(sticker.getId());

            if (existedSticker == null) {
                add(sticker);
            } else {
                // Copying the stored entity id makes update target the existing row.
                sticker.setEntityId(existedSticker.getEntityId());
                update(sticker);
            }
        }
    }

    public void add(Sticker sticker) throws AppError {
        try {
            // get() waits on the write future, so the calling thread blocks until the row is
            // written; an interruption or a failed write becomes an AppError.
            stickerDAO.insert(sticker).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AppError(e);
        }
    }

    public void update(Sticker sticker) throws AppError {
        try {
            stickerDAO.update(sticker).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AppError(e);
        }
    }

    public List<Sticker> getAllStickers() {
        List<Sticker> stickers = stickerDAO.getAllStickers();

        //stickers are ordered by this fixed list of ids
        List<Sticker> orderedStickers = new ArrayList<>(stickers.size());
        // Stickers whose id is not in this list are left out of the result; for example, stored
        // stickers [dog, meow, zebra] give [meow, dog].
        final List<String> order = new ArrayList<>(Arrays.asList("xiaoxingyun","meow","dog","yawn","snore","kiss","cartoon-cry","disappointed","ohno","wow","applause","crow","evil","fail","meow","yeah","alarm","announcement","school-bell","subway"));

        for(String stickerId : order){
            Iterator<Sticker> stickerIterator = stickers.iterator();
            while(stickerIterator.hasNext()){
                Sticker sticker = stickerIterator.next();
                if(sticker.getId().equals(stickerId)){
                    orderedStickers.add(sticker);
                    // Removing the matched sticker keeps a later id from matching it again, and
                    // break moves on to the next id after the first match.
                    stickerIterator.remove();
                    break;
                }
            }
        }

        return orderedStickers;
    }

    public Sticker getStickerById(String stickerId) {
        return stickerDAO.getStickerById(stickerId);
    }

    /**
     * Get sticker information from remote server
     * Don't retry if the request fails
     *
     * @param stickerId
     * @param onStickerUpdateListener
     */
    public void updateStickerFromRemote(String stickerId, final StickerUpdateListener onStickerUpdateListener) {
        // No query parameters are sent; the path is /stickers/ followed by the id as given.
        httpClient.get("/stickers/" + stickerId, null, new HttpClient.HttpResponseHandler() {

            @Override
            public void onResponse(HttpException error, JSONObject response) {
                if (error != null) {
                    // On error nothing is stored and no listener is called.
                    Log.severe(this, "Fail to update user from remote with response " + response + " and error" + error);
                } else {
                    try {
                        final String stickerId = response.getString("id");
                        Sticker existingSticker = getStickerById(stickerId);

                        // Reusing the stored object keeps its entity id for insertOrUpdate; a new
                        // Sticker is used when the id is not stored yet.
                        Sticker sticker = existingSticker == null ? new Sticker() : existingSticker;

                        sticker.update(response);

                        stickerDAO.insertOrUpdate(sticker);

                        // The registered listeners run later on the main handler, while the
                        // per-call listener is called directly in this response callback.
                        notifyStickerUpdate(sticker);

                        if (onStickerUpdateListener != null) {
                            onStickerUpdateListener.onStickerUpdate(sticker);
                        }
                    } catch (JSONException exception) {
                        // A missing id or other bad JSON is logged and reported, and no listener
                        // is called.
                        ExceptionLogger.getInstance().log(exception);
                        Log.severe(this, "Fail to update user from remote with invalid json response " + response, exception);
                    }
                }
            }

        });
    }

    public void addStickerUpdateListener(StickerUpdateListener stickerUpdateListener) {
        onStickerUpdateListeners.add(stickerUpdateListener);
    }

    public void removeStickerUpdateListener(StickerUpdateListener stickerUpdateListener) {
        onStickerUpdateListeners.remove(stickerUpdateListener);
    }

    private void notifyStickerUpdate(final Sticker sticker) {
        // Posting to mainHandler moves the listener calls onto the thread behind that handler, and
        // each listener receives the same sticker object.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StickerUpdateListener stickerUpdateListener : onStickerUpdateListeners) {
                    stickerUpdateListener.onStickerUpdate(sticker);
                }
            }
        });
    }

    public interface StickerUpdateListener {
        void onStickerUpdate(Sticker sticker);
    }
}
