/*
 * Lets callers keep Glide's chained request type: every entry point returns a GlideRequest instead
 * of the base RequestBuilder. The override of as is where each request is actually built, from the
 * inherited glide and context fields. The asDrawable and load overrides call the base methods and
 * cast the result. Those casts hold because Glide's RequestManager builds its drawable requests
 * through as.
 */
package fit.vitruve.vitruve.presentation.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The request manager of {@link GlideApp}: it starts {@link GlideRequest}s.
 */
public class GlideRequests extends RequestManager {
  /**
   * All four arguments go to RequestManager unchanged; the lifecycle passed here decides when this
   * manager's requests pause, resume and clear.
   */
  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  @NonNull
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // The single place a request object is made, so every request from this manager is a
    // GlideRequest.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Object model) {
    // Each load overload only narrows the return type; the model, null included, reaches the base
    // method as given.
    return (GlideRequest<Drawable>) super.load(model);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Integer model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable String model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable android.net.Uri model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Drawable model) {
    return (GlideRequest<Drawable>) super.load(model);
  }
}
