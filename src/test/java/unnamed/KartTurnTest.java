package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A kart's turn (DirectionalLight, the karts' base) over the M3G stand-in: setDirection hands the
 * turn to SpinGroup.postRotateQuat as a quaternion, which goes through a keyframe, animate and
 * getOrientation into postRotate; bindTransform then takes getCompositeTransform.
 */
public class KartTurnTest {

    private static float[] forward(DirectionalLight kart) {
        kart.bindTransform();
        float[] v = {0, 0, 1, 0};   // the model's front (facing code 8: +Z, no turn)
        kart.transform.transform(v);
        return v;
    }

    @Test
    public void aKartTurnsToFaceEachNewDirection() {
        Renderer3D renderer = new Renderer3D();
        renderer.setTarget(null);   // the keyframe, track and group that SpinGroup turns through
        RenderScreen.renderer = renderer;
        DirectionalLight kart = new DirectionalLight();

        kart.setDirection(new float[] {1, 0, 0, 0});
        assertArrayEquals("a quarter turn to +X", new float[] {1, 0, 0, 0}, forward(kart), 1e-4f);

        kart.setDirection(new float[] {0, 0, -1, 0});
        assertArrayEquals("the turns add up: on to -Z", new float[] {0, 0, -1, 0}, forward(kart), 1e-4f);

        kart.setDirection(new float[] {-3, 0, -3, 0});
        float h = (float) Math.sqrt(0.5);
        assertArrayEquals("an eighth turn back, to a direction given unnormalized", new float[] {-h, 0, -h, 0},
                forward(kart), 1e-4f);
    }

    @Test
    public void aDirectionReadsBackAsItsHeading() {
        // angleFromVector, which the collisions and the computer karts steer by: 0 is -Z, 90 is +X.
        assertEquals(0, VectorMath.angleFromVector(new float[] {0, 0, -1, 0}));
        assertEquals(45, VectorMath.angleFromVector(new float[] {1, 0, -1, 0}));
        assertEquals(90, VectorMath.angleFromVector(new float[] {2, 0, 0, 0}));
        assertEquals(225, VectorMath.angleFromVector(new float[] {-3, 0, 3, 0}));
    }
}
