/*
 * Forwards Glide's configuration hooks to one VitruveGlideModule, which the constructor creates.
 * applyOptions, registerComponents and the manifest-parsing flag all go to that module. No
 * discovered module classes are excluded, and request managers are built as GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.module.AppGlideModule;

import fit.vitruve.vitruve.presentation.utils.GlideRequests;
import fit.vitruve.vitruve.presentation.utils.VitruveGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's {@link VitruveGlideModule}: Glide
 * finds this class by name, applies the module and builds {@link GlideRequests}.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final VitruveGlideModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    // The context argument is not used. The module takes no arguments and is built once per
    // instance, and every hook below reuses it.
    appGlideModule = new VitruveGlideModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means Glide skips none of the module classes it discovers.
    return Collections.emptySet();
  }

  @Override
  @Nullable
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // GlideRequests::new fits the factory's single method, so each RequestManager Glide builds
    // through this factory is a GlideRequests.
    return GlideRequests::new;
  }
}
