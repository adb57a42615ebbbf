package gl;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the GL thread, which never runs under Robolectric (GLSurfaceView gets no surface).
 * As a shadow of GLSurfaceView (@Config(shadows = GlThread.class)) it keeps the renderer and
 * notes requestRender; start() and frame() then call the renderer as the GL thread would, with a
 * GL10 that draws nothing, only hands out texture ids and answers glGetString.
 */
@Implements(GLSurfaceView.class)
public class GlThread extends ShadowGLSurfaceView {
	/** The view whose renderer was set last. */
	public static GlThread current;
	public static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, new InvocationHandler() {
		int textures;
		public Object invoke(Object proxy, Method m, Object[] args) {
			if(m.getName().equals("glGenTextures")) {
				for(int i=0;i<(Integer) args[0];i++) {
					if(args[1] instanceof int[]) ((int[]) args[1])[(Integer) args[2]+i] = ++textures;
					else ((IntBuffer) args[1]).put(++textures);
				}
			}
			if(m.getName().equals("glGetString")) return "stand-in";
			Class<?> t = m.getReturnType();
			return t.isPrimitive() && t!=void.class ? Array.get(Array.newInstance(t, 1), 0) : null;
		}
	});
	@RealObject
	GLSurfaceView view;
	public GLSurfaceView.Renderer renderer;
	/** Set by requestRender (from any thread), cleared by frame(). */
	public volatile boolean requested;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		current = this;
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void requestRender() {
		requested = true;
	}

	/** Surface created and changed once, at the display size turned landscape (not 480x320). */
	public void start() {
		DisplayMetrics d = view.getResources().getDisplayMetrics();
		renderer.onSurfaceCreated(gl, new EGLConfig() {});
		renderer.onSurfaceChanged(gl, Math.max(d.widthPixels, d.heightPixels), Math.min(d.widthPixels, d.heightPixels));
		// like the GL thread, the first frame is drawn unasked
		requested = true;
	}

	/** Runs the main looper's posted work, then draws one frame. */
	public void frame() {
		ShadowLooper.idleMainLooper();
		requested = false;
		renderer.onDrawFrame(gl);
	}
}
