/*
 * Models a link-preview wall item whose URL, title, description, price and rating fields are
 * filled from JSON, with snake_case keys mapped by SerializedName; it shows the preview image and
 * the title as its body. Clicking opens the short link, or the original link, in a viewer app.
 * Likes and comments go to the display endpoints reached through Backend, keyed by this item's id
 * parsed as a long, and a consume request is sent once per instance. Every remote chain runs on
 * the io scheduler, delivers on the Android main thread and replaces an error with an empty
 * stream.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import io.dravitra.u470584465854a929095.persistence.AccountPersistence;
import io.dravitra.u470584465854a929095.rest.Backend;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Display extends BaseWall {

    @SerializedName("short_url")
    private String shortURL;

    private String description;

    @SerializedName("preview_url")
    private String previewURL;

    @SerializedName("original_host_url")
    private String originalHostURL;

    @SerializedName("original_url_to_display")
    private String originalURLToDisplay;

    @SerializedName("original_url")
    private String originalURL;

    private String title;

    private String resourceId;

    private float discountPrice;

    private float originalPrice;

    private String rateText;

    private int rateBase;

    private int rate;

    /**
     * Guards onItemLoaded: only the first call on an instance sends the consume request, because
     * the flag is set before the request and is never cleared here.
     */
    private boolean itemLoaded = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortURL() {
        return shortURL;
    }

    public void setShortURL(String shortURL) {
        this.shortURL = shortURL;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreviewURL() {
        return previewURL;
    }

    public void setPreviewURL(String previewURL) {
        this.previewURL = previewURL;
    }

    public String getOriginalHostURL() {
        return originalHostURL;
    }

    public void setOriginalHostURL(String originalHostURL) {
        this.originalHostURL = originalHostURL;
    }

    public String getOriginalURLToDisplay() {
        return originalURLToDisplay;
    }

    public void setOriginalURLToDisplay(String originalURLToDisplay) {
        this.originalURLToDisplay = originalURLToDisplay;
    }

    public String getOriginalURL() {
        return originalURL;
    }

    public void setOriginalURL(String originalURL) {
        this.originalURL = originalURL;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public float getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(float discountPrice) {
        this.discountPrice = discountPrice;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(float originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getRateText() {
        return rateText;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public int getRateBase() {
        return rateBase;
    }

    public void setRateBase(int rateBase) {
        this.rateBase = rateBase;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    @Override
    public String getBodyImageURL() {
        return getPreviewURL();
    }

    @Override
    public String getBodyMessage() {
        return getTitle();
    }

    @Override
    public void onClick(Context context) {
        final String s;
        // Prefers the short URL unless it is null or empty; for example, shortURL "" with an
        // original URL opens the original link.
        if (shortURL != null && !shortURL.isEmpty()) {
            s = shortURL;
        } else {
            s = originalURL;
        }
        // ACTION_VIEW with the parsed URI lets the system choose an app to show the link;
        // startActivity throws ActivityNotFoundException if no app can handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(s));
        context.startActivity(intent);
    }

    /**
     * Looks up the stored account, then calls the consume endpoint with this item's resource id,
     * the user's id and the user id string prefixed with "a"; the response is discarded and any
     * error becomes an empty stream.
     */
    public void onItemLoaded(Backend backend) {
        if (!itemLoaded) {
            itemLoaded = true;
            final Display display = this;
            // The account lookup sits inside create, so with subscribeOn(io) it runs on a
            // background thread at subscription time instead of on the calling thread.
            Observable.<User>create(subscriber -> {
                subscriber.onNext(new AccountPersistence(backend.getContext()).find());
                subscriber.onCompleted();
            }).flatMap((user) -> backend.getDisplayConsume().get(display.getResourceId(), user.getId(), "a" + user.getIdStr()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorResumeNext(Observable.empty())
                    .doOnError(Throwable::printStackTrace)
                    .subscribe();
        }
    }

    /**
     * Long.parseLong runs while the chain is built, so an id that is not numeric throws
     * NumberFormatException to the caller before any request; the chain is returned unsubscribed,
     * so nothing is sent until the caller subscribes.
     */
    @Override
    public Observable<List<Like>> getLikes(Backend backend) {
        return backend.getDisplayLike().list(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    /**
     * Same id parsing and scheduling as getLikes; the caller's subscription starts the post.
     */
    @Override
    public Observable<Like> postLike(Backend backend) {
        return backend.getDisplayLike().post(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    /**
     * Fire-and-forget: subscribes by itself so the delete starts at once. Here doOnError sits
     * before onErrorResumeNext, so a failure is printed first and then replaced by an empty
     * stream.
     */
    @Override
    public void deleteLike(Backend backend) {
        backend.getDisplayLike().delete(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(Observable.empty())
                .subscribe();
    }

    @Override
    public Observable<List<Comment>> getComments(Backend backend) {
        return backend.getDisplayComment().list(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    @Override
    public Observable<Comment> postComment(Backend backend, Comment comment) {
        return backend.getDisplayComment().post(Long.parseLong(getIdStr()), comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    /**
     * Chooses the endpoint overload by which parts are present. A message with tag entities sends
     * both, and a message with null tag entities takes the second branch. Tag entities without a
     * message fall through to sending the photo alone.
     */
    @Override
    public Observable<Comment> postComment(Backend backend, PhotoComment comment) {
        final Observable<Comment> obs;
        if (comment.getMessage() != null && comment.getTagEntities() != null) {
            obs = backend.getDisplayComment().post(Long.parseLong(getIdStr()),
                    comment.getPhoto(),
                    comment.getMessage(),
                    comment.getTagEntities());
        } else if (comment.getMessage() != null) {
            obs = backend.getDisplayComment().post(Long.parseLong(getIdStr()),
                    comment.getPhoto(),
                    comment.getMessage());
        } else {
            obs = backend.getDisplayComment().post(Long.parseLong(getIdStr()),
                    comment.getPhoto());
        }
        return obs
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    @Override
    public Observable<Comment> putComment(Backend backend, Comment comment) {
        // Addresses the comment by its own id under this display's id and sends the whole comment
        // as the body.
        return backend.getDisplayComment().put(Long.parseLong(getIdStr()), comment.getId(), comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }
}
