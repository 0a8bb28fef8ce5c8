/*
 * Sets up an offscreen OpenGL ES 2.0 context through EGL, backed by a 64x64 pbuffer and made
 * current on the constructing thread, and creates external OES textures in it. The constructor
 * runs initGL, so the GL calls in createTextures, updateTexture and checkGLError reach this
 * context when made on that thread, until deinitGL releases and destroys it.
 */
package com.fenvozo.camerareader;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

public class CameraGL {

    /**
     * Holds the last context passed to any constructor; GetContext returns it.
     */
    private static Context sContext;

    Context mContext = null;
    EGLDisplay dpy;
    EGLContext ctx;
    EGLSurface surf;

    public CameraGL(Context context) {
        mContext = context;
        sContext = context;
        initGL();
    }

    public static Context GetContext()
    {
        return sContext;
    }

    public void initGL() {
        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] vers = new int[2];
        // Writes the EGL major version to vers[0] and the minor version to vers[1].
        EGL14.eglInitialize(dpy, vers, 0, vers, 1);
        int[] attribList = new int[] {
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        int numConfigs[] = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one matching config; configs[0] is the one used.
        EGL14.eglChooseConfig(dpy, attribList, 0, configs, 0, configs.length,
                numConfigs, 0);
        EGLConfig config = configs[0];
        surf = EGL14.eglCreatePbufferSurface(dpy, config, new int[] {
                EGL14.EGL_WIDTH, 64,
                EGL14.EGL_HEIGHT, 64,
                EGL14.EGL_NONE
        }, 0);
        // EGL_NO_CONTEXT means no objects are shared with another context.
        ctx = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT, new int[] {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        }, 0);
        // With surf as both the draw and read surface, later GL calls from this thread go to ctx.
        EGL14.eglMakeCurrent(dpy, surf, surf, ctx);
    }

    /**
     * Returns cnt new texture names generated on texture unit 0, binding textures[0] to the
     * external OES target.
     */
    public int[] createTextures(int cnt) {
        int[] textures = new int[cnt];

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(cnt, textures, 0);

        // Parameters are set on the first texture only
        int c = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(c, textures[0]);
        GLES20.glTexParameterf(c, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(c, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(c, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(c, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGLError("createTextures");

        return textures;
    }

    public void updateTexture(int t) {
        int c = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        // Unbind first, then bind the given texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(c, 0);
        GLES20.glBindTexture(c, t);
    }

    public void deinitGL() {
        // The context is released from this thread before the surface and context are destroyed
        // and the display is terminated.
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(dpy, surf);
        EGL14.eglDestroyContext(dpy, ctx);
        EGL14.eglTerminate(dpy);
    }

    public void checkGLError(String op) {
        int error;
        // glGetError returns one pending flag per call, so it is read until GL_NO_ERROR to log and
        // clear all of them.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
            Log.d("MyApp", op + ": glError " + error);
    }
}
