// Stand-in for CameraX (served only by Google's own repository, which this machine cannot reach; the
// camera is a device): the members LocalCameraPreviewFragment calls. Binding shows no frames.
package androidx.camera.core;

public final class Preview {
    /** Where a preview's frames go. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
