/*
 * Album model holding a name, an optional full photo list and an untyped preview map with a total
 * count and sample entries. The cover image comes from the preview samples when a preview map is
 * present, and otherwise from the first loaded photo. A click opens the album screen, while delete
 * and update go through the backend's photo album endpoints.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.content.Intent;

import io.dravitra.u470584465854a929095.activities.PhotoAlbumActivity;
import io.dravitra.u470584465854a929095.rest.Backend;
import static io.dravitra.u470584465854a929095.utils.GsonUtils.getGson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PhotoAlbum extends Base {

    private String name;

    private List<Photo> photos;

    private Map<String, Object> previewPhotos;


    public PhotoAlbum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The count is stored as a Double in the untyped map; a missing map or a missing "total" key
     * yields 0.
     */
    public int getTotalPhotos() {
        if (previewPhotos != null && previewPhotos.get("total") != null) {
            return ((Double) previewPhotos.get("total")).intValue();
        }
        return 0;
    }

    /**
     * Each sample is an untyped map, so it is written back to JSON and parsed as a Photo; a null
     * previewPhotos or a null samples list throws NullPointerException.
     */
    public List<Photo> getSamplePhotos() {
        List<Photo> samplePhotos = new ArrayList<Photo>(4);
        for (Object o : ((List) previewPhotos.get("samples"))) {
            Photo p = getGson().fromJson(getGson().toJson(o), Photo.class);
            samplePhotos.add(p);
        }
        return samplePhotos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    @Override
    public String getBodyImageURL() {
        String photoURL = null;
        if (previewPhotos != null) {
            // When a preview map exists it alone decides the cover, so a total of 0 yields null
            // even if photos is loaded.
            if (getTotalPhotos() > 0) {
                photoURL = getSamplePhotos().get(0).getBodyImageURL();
            }
        } else {
            if (photos != null && photos.size() > 0)
                photoURL = photos.get(0).getBodyImageURL();
        }

        return photoURL;
    }

    @Override
    public void onClick(Context context) {
        Intent toPhotoAlbum = new Intent(context, PhotoAlbumActivity.class);
        // The id string must parse as a long; PAGED true is passed on to the album activity.
        toPhotoAlbum.putExtra(PhotoAlbumActivity.Companion.getPHOTO_ALBUM_ID(), Long.parseLong(getIdStr()));
        toPhotoAlbum.putExtra(PhotoAlbumActivity.Companion.getPAGED(), true);
        context.startActivity(toPhotoAlbum);
    }

    @Override
    public void delete(Backend backend) {
        backend.getPhotoAlbum().delete(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace)
                .subscribe();
    }

    @Override
    public Observable update(Backend backend) {
        // Unlike delete, errors are printed but not swallowed, and nothing runs until the caller
        // subscribes.
        return backend.getPhotoAlbum().update(Long.parseLong(getIdStr()), this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace);
    }
}
