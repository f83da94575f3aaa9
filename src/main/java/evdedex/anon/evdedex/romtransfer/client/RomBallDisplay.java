package evdedex.anon.evdedex.romtransfer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;

/**
 * Renders a Poké Ball over a machine for a short time, using the
 * {@code cobblemon:bedrock/poke_balls/models/poke_ball.geo.json} model and a wobble driven by game time.
 */
@EventBusSubscriber(modid = "remote_outputting_machine", value = Dist.CLIENT)
public final class RomBallDisplay {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** How long a ball stays after it is shown. */
    private static final long EXPIRY_MILLIS = 3000L;
    /** Upper bound on the remaining time of a ball once it is shown with no ball id. */
    private static final long LINGER_MILLIS = 2500L;
    private static final double MAX_RENDER_DISTANCE_SQ = (double) 64 * 64;
    private static final ResourceLocation BALL_GEO = ResourceLocation.fromNamespaceAndPath(
            "cobblemon", "bedrock/poke_balls/models/poke_ball.geo.json");

    /** A ball in a machine and the instant it leaves. */
    private record Shown(String ballId, long expiresAt) {
    }

    /** Machine position -> the ball shown there and when it goes. */
    private static final Map<BlockPos, Shown> SHOWING = new HashMap<>();
    private static BedrockGeoModel model;
    private static boolean modelTried;
    /** Set after a render failure; disables the display for the rest of the session. */
    private static boolean broken;

    private RomBallDisplay() {
    }

    /**
     * Shows {@code ballId}'s ball at {@code controllerPos} for {@link #EXPIRY_MILLIS}. With no ball id,
     * a ball already shown there expires within {@link #LINGER_MILLIS}.
     */
    public static void show(BlockPos controllerPos, String ballId) {
        if (controllerPos == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (ballId != null && !ballId.isEmpty()) {
            SHOWING.put(controllerPos.immutable(), new Shown(ballId, now + EXPIRY_MILLIS));
            return;
        }
        // No ball given: cut the current ball's remaining time down to the linger window.
        Shown existing = SHOWING.get(controllerPos);
        if (existing != null) {
            SHOWING.put(controllerPos.immutable(),
                    new Shown(existing.ballId(), Math.min(existing.expiresAt(), now + LINGER_MILLIS)));
        }
    }

    /** Removes the ball at once. */
    public static void clear(BlockPos controllerPos) {
        if (controllerPos != null) {
            SHOWING.remove(controllerPos);
        }
    }

    /** Removes every shown ball. */
    public static void clearAll() {
        SHOWING.clear();
    }

    /** Draws the shown balls once a frame, after the translucent blocks. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Vec3 camera = event.getCamera().getPosition();
        render(event.getPoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), camera.x, camera.y, camera.z);
    }

    public static void render(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                              double camX, double camY, double camZ) {
        if (broken || SHOWING.isEmpty()) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            SHOWING.entrySet().removeIf(e -> now > e.getValue().expiresAt());
            if (SHOWING.isEmpty()) {
                return;
            }
            BedrockGeoModel ball = model();
            if (ball == null) {
                return;
            }
            // Game ticks as seconds, so the animation follows game time.
            float seconds = (Minecraft.getInstance().level == null
                    ? 0 : Minecraft.getInstance().level.getGameTime()) / 20f;
            for (Map.Entry<BlockPos, Shown> entry : SHOWING.entrySet()) {
                BlockPos controller = entry.getKey();
                double dx = controller.getX() - camX;
                double dy = controller.getY() - camY;
                double dz = controller.getZ() - camZ;
                if (dx * dx + dy * dy + dz * dz > MAX_RENDER_DISTANCE_SQ) {
                    continue;
                }
                ResourceLocation texture = BallTextures.textureFor(entry.getValue().ballId());
                if (texture == null) {
                    continue;
                }
                poseStack.pushPose();
                poseStack.translate(dx, dy, dz);
                // Centre on the block.
                poseStack.translate(0.5, 0.0, 0.5);
                // Flip X and Y for the Bedrock geometry.
                poseStack.scale(-1.0F, -1.0F, 1.0F);
                pose(ball, seconds);
                RenderType renderType = RenderType.entityCutoutNoCull(texture);
                VertexConsumer vertices = buffers.getBuffer(renderType);
                ball.root().render(poseStack, vertices, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                buffers.endBatch(renderType);
                poseStack.popPose();
            }
        } catch (Throwable t) {
            broken = true;
            LOGGER.error("[transfershit] ball display disabled for this session after a render failure", t);
        }
    }

    /** Scales and places the {@code ball} bone and wobbles the {@code bottom} bone over time. */
    private static void pose(BedrockGeoModel ball, float seconds) {
        ModelPart ballBone = ball.bone("ball");
        ModelPart bottom = ball.bone("bottom");
        // 90 degrees per second.
        float t = seconds * 90.0F;
        if (ballBone != null) {
            ballBone.y = -23.0F;
            ballBone.xScale = 0.6F;
            ballBone.yScale = 0.6F;
            ballBone.zScale = 0.6F;
        }
        if (bottom != null) {
            bottom.xRot = (float) Math.toRadians(sinDeg(t * 0.5f - 180f) * 3.0f);
            bottom.yRot = (float) Math.toRadians(sinDeg(t * 0.75f - 60f) * -2.0f);
            bottom.zRot = (float) Math.toRadians(sinDeg(t * 1.0f) * 1.0f);
            bottom.x = sinDeg(t * 0.25f) * 0.2f;
            bottom.y = 4.0f + (7.0f - sinDeg(t * 0.5f - 45f) * 0.8f);
            bottom.z = 1.0f + sinDeg(t * 0.25f - 90f) * 0.1f;
        }
    }

    /** Sine of an angle given in degrees. */
    private static float sinDeg(float degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }

    private static BedrockGeoModel model() {
        if (!modelTried) {
            modelTried = true;
            model = BedrockGeoModel.load(BALL_GEO);
            if (model == null) {
                LOGGER.warn("[transfershit] could not load {} - the machine will show no ball", BALL_GEO);
            }
        }
        return model;
    }
}
