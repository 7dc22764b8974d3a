package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.UiUtil
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener
import epic.mychart.android.library.general.theme.BrandedTheme
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.PersonColorUtils

/**
 * Person photos and avatar colors. Avatars are drawn at 150 dp, for example 450 px at 3x density.
 */
object PersonAvatars {
    /**
     * Loads a person's photo or creates a default photo with their initials.
     *
     * @param context the context which will be propagated to other functions/classes
     * @param listener an {@link IImageLoaderListener} (optional)
     * @param person the person
     * @param showInitials indicates if initials (if applicable) will be displayed
     *
     * @return the person's Bitmap, or null if there is no context
     */
    @JvmStatic
    fun loadPersonBitmap(
        context: Context?,
        person: MyChartPerson,
        showInitials: Boolean,
        listener: IImageLoaderListener?
    ): Bitmap? {
        // Without a context, nothing loads and the listener is never called.
        context ?: return null

        // The async load starts only when a listener is given. The synchronous bitmap below is
        // returned either way.
        listener?.run {
            ImageLoader.loadImage(
                context,
                PersonPhotoDataSource(
                    person,
                    person.photoBlobResourceTicket,
                    person.getPhoto()
                ), object : IImageLoaderListener {
                    override fun onImageLoaded(bitmap: BitmapDrawable, imageDataSource: IImageDataSource) {
                        listener.onImageLoaded(bitmap, imageDataSource)
                    }

                    override fun onImageLoadFailed(imageDataSource: IImageDataSource) {
                        // With initials enabled, a failed load reaches the caller as a successful
                        // load of a generated initials avatar, so onImageLoadFailed is not called
                        // in that case.
                        if (showInitials) {
                            val avatarSize = UiUtil.dpToPx(context, 150f).toInt()
                            val avatarBitmap = UiUtil.createAvatarBitmap(
                                context, null, person.getColor(context),
                                person.nickname, avatarSize
                            )
                            listener.onImageLoaded(BitmapDrawable(context.resources, avatarBitmap), imageDataSource)
                        } else {
                            listener.onImageLoadFailed(imageDataSource)
                        }
                    }
                }
            )
        }


        // This returns whatever ImageLoader.getBitmap has right now, which can be null while the
        // async load is still running.
        return getPersonBitmap(context, person, showInitials)
    }

    @JvmStatic
    fun loadPersonBitmapWithListener(
        context: Context?,
        person: MyChartPerson,
        showInitials: Boolean,
        listener: IWPPersonPhotoListener?
    ): Bitmap? {
        // The wrapper is never null, so the async load runs even when listener is null. Callbacks
        // are then dropped.
        return loadPersonBitmap(
            context,
            person,
            showInitials,
            object : IImageLoaderListener {
                override fun onImageLoadFailed(imageDataSource: IImageDataSource) {
                    listener?.onBitmapFailedToLoad()
                }

                override fun onImageLoaded(
                    bitmap: BitmapDrawable,
                    imageDataSource: IImageDataSource
                ) {
                    listener?.onBitmapLoaded(bitmap.bitmap)
                }
            })
    }

    private fun getPersonBitmap(
        context: Context,
        person: MyChartPerson,
        showInitials: Boolean): Bitmap? {
        var bitmap = ImageLoader.getBitmap(
            PersonPhotoDataSource(
                person,
                person.photoBlobResourceTicket,
                person.getPhoto()
            ), WebServer.getCurrentOrganization()
        )
        // The photo, possibly null, is passed into createAvatarBitmap, so with initials enabled
        // the result is always the avatar bitmap.
        if (showInitials) {
            val avatarSize = UiUtil.dpToPx(context, 150f).toInt()
            bitmap = UiUtil.createAvatarBitmap(
                context, bitmap, person.getColor(context),
                person.nickname, avatarSize
            )
        }
        return bitmap
    }

    /**
     * Returns the ColorInt set for the avatar background.
     *
     * @param context the context which will be propagated to other functions/classes
     * @param person the person
     *
     * @return The avatar ColorInt.
     */
    fun getAvatarColor(context: Context, person: MyChartPerson): Int {
        // The theme's per-person color applies only when HOME_PAGE is available. With no server
        // instance or no theme color, the account color is used.
        return if (WebServer.currentServer?.isFeatureAvailable(SupportedFeature.HOME_PAGE) == true) {
            WebServer.currentServer?.theme?.getPersonColor(context, person.colorIndex)
                ?: PersonColorUtils.getAccountColor(context, person.accountId)
        } else {
            PersonColorUtils.getAccountColor(context, person.accountId)
        }
    }

    /**
     * Returns the ColorInt set for the avatar text.
     *
     * @param context the context which will be propagated to other functions/classes
     * @param person the person
     *
     * @return The avatar text ColorInt.
     */
    fun getAvatarTextColor(context: Context, person: MyChartPerson): Int {
        // Same lookup as getAvatarColor, with the dark text color of the account color as the
        // theme fallback.
        return if (WebServer.currentServer?.isFeatureAvailable(SupportedFeature.HOME_PAGE) == true) {
            WebServer.currentServer?.theme?.getPersonTextColor(context, person.colorIndex)
                ?: BrandedTheme.getDarkTextColor(PersonColorUtils.getAccountColor(context, person.accountId))
        } else {
            BrandedTheme.getDarkTextColor(PersonColorUtils.getAccountColor(context, person.accountId))
        }
    }
}
