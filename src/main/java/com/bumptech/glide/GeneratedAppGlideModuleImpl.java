/*
 * The app module is created once in the constructor, and applyOptions and isManifestParsingEnabled
 * delegate straight to it. registerComponents is the only place the OkHttp library module runs,
 * created fresh on that call, before the app module wires its own components into the same
 * registry. No library module is excluded, and a new GeneratedRequestManagerFactory is handed out
 * on each request.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;
import com.zenvavan.glocomgo.utils.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide's annotation processor generates for the app's {@link MyAppGlideModule} (written
 * here, as no processor runs): Glide finds it by name at start-up, applies the library module of
 * the OkHttp integration and then the app's module, and builds every request manager through
 * {@link GeneratedRequestManagerFactory}, so that Glide.with(...) returns AppRequestManager.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
        // The discovery messages are logged only when debug logging is on for the Glide tag. The
        // Context argument is not used.
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: com.zenvavan.glocomgo.utils.MyAppGlideModule");
            Log.d("Glide", "Discovered LibraryGlideModule from annotation: com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule");
        }
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The OkHttp module registers first, so any replace the app module makes afterwards in the
        // same registry overrides it.
        new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set leaves every library module in place.
        return Collections.emptySet();
    }

    @Override
    @NonNull
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
