/*
 * Draws 16x16 item icons with legacy OpenGL, using JSON item definitions, block and item models
 * and PNG textures read from an asset source. drawItem turns any accepted item object into a
 * MinecraftRenderItem and resolves it to model layers, through the item-definition node tree or
 * else the plain item model and its overrides. It then draws either flat sprite layers or 3D quads
 * that are posed by the model's gui display transform, depth-sorted and drawn with tint, shading
 * and an animated glint, and it falls back to a single sprite on any failure. Parsed definitions,
 * resolved models, geometry, decoded images and GL texture ids are cached per instance and all
 * dropped together whenever the asset source reports a new revision. Special item types such as
 * heads, banners, shields, chests, shulker boxes, beds and decorated pots are built from
 * hand-placed boxes over resampled entity textures.
 */
package beldavex.rescreen.platform.lwjgl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

import beldavex.rescreen.game.MinecraftPngDecoder;

/**
 * Its caches are unsynchronized HashMaps and every draw path issues GL calls, so calls on one
 * instance belong on the thread that holds the current GL context.
 */
final class MinecraftItemRenderer {
    /**
     * Generated flat layers are one-unit slabs whose front face sits at 8.5 and back face at 7.5
     * in the 0..16 model space, so each slab is centered on the model center of 8.
     */
    private static final float ITEM_FRONT_Z = 8.5F;
    private static final float ITEM_BACK_Z = 7.5F;
    /**
     * Each generated layer n is pushed forward by n times this step. For example, layer 2 has its
     * front at 8.52 and its back at 7.52, so coplanar layers still sort in layer order.
     */
    private static final float GENERATED_LAYER_Z_STEP = 0.01F;
    /**
     * Model coordinates, face UVs and the on-screen icon all span 16 units. UVs are divided by
     * this value to reach GL's 0..1 range, and flat sprites are drawn as 16x16 pixel quads.
     */
    private static final float ITEM_SIZE = 16.0F;
    /**
     * Vertices are shifted by -8 before the display transform so rotations pivot on the model
     * center. The +8 added back in renderGeometry puts that center at screen (x+8, y+8).
     */
    private static final float MODEL_CENTER = 8.0F;
    /**
     * drawGlintPass divides screen-space offsets by 16 * 3.5, so one repeat of the glint texture
     * spans 56 pixels of screen.
     */
    private static final float GLINT_SCALE = 3.5F;
    /**
     * ORed onto 24-bit tint colors to turn them into fully opaque ARGB values for glColor4f.
     */
    private static final int FULL_ALPHA = 0xFF000000;

    /**
     * Used when neither a model nor any of its parents defines a gui display. The arguments are in
     * rotation, translation, scale order, so this is a 30/225 degree turn with no offset at 0.625
     * scale.
     */
    private static final DisplayTransform FALLBACK_GUI = new DisplayTransform(
            new Vector3f(30.0F, 225.0F, 0.0F),
            new Vector3f(),
            new Vector3f(0.625F, 0.625F, 0.625F)
    );

    /**
     * Two fixed light directions for side-lit models in computeBrightness. They are normalized
     * once here so that each dot product with a unit normal is a cosine.
     */
    private static final Vector3f LIGHT_0 = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
    private static final Vector3f LIGHT_1 = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();
    /**
     * Shared placeholder image that is compared by identity (==) in cropTexture, loadTexture and
     * getGlintTexture, so the same instance must be returned wherever a texture is missing.
     */
    private static final BufferedImage MISSING_TEXTURE = createMissingTexture();
    /**
     * Keyed by lowercase dye name and used only for banner cloth tinting.
     */
    private static final Map<String, Integer> DYE_COLORS = createDyeColors();
    /**
     * Keyed by namespaced potion id. readPotionColor adds the "minecraft:" prefix to bare ids
     * before looking them up.
     */
    private static final Map<String, Integer> POTION_COLORS = createPotionColors();

    /**
     * May be null. Every reader checks for this and then behaves as if the asset does not exist.
     */
    private final MinecraftAssetSource assetSource;
    /**
     * Keyed by normalized item id. A definition whose JSON cannot be read is not stored, so it is
     * looked up again on the next draw.
     */
    private final Map<String, ItemDefinition> itemDefinitionCache = new HashMap<>();
    private final Map<String, ModelDefinition> modelDefinitionCache = new HashMap<>();
    /**
     * Holds models with their parent chain already merged. Entries stay valid only until the next
     * revision change clears them.
     */
    private final Map<String, ResolvedModel> resolvedModelCache = new HashMap<>();
    /**
     * Geometry is built once per resolved model location. Special models bypass this map because
     * they carry their own prebuilt geometry.
     */
    private final Map<String, BaseGeometry> baseGeometryCache = new HashMap<>();
    private final Map<String, AnimatedTexture> animatedTextureCache = new HashMap<>();
    /**
     * Besides decoded PNGs keyed by texture location, this map holds generated images under
     * "generated:..." keys, so loadTexture resolves those keys without touching the asset source.
     */
    private final Map<String, BufferedImage> textureImageCache = new HashMap<>();
    /**
     * GL texture ids keyed by image instance, because BufferedImage does not override equals.
     * There are two maps because the same image is uploaded with clamp wrapping for faces and with
     * repeat wrapping for the glint.
     */
    private final Map<BufferedImage, Integer> clampedTextureCache = new WeakHashMap<>();
    private final Map<BufferedImage, Integer> repeatingTextureCache = new WeakHashMap<>();
    /**
     * Holds one reflective reader per item class. computeIfAbsent does not store a null result, so
     * a class with no id member is inspected again on every draw.
     */
    private final Map<Class<?>, ItemAccessor> itemAccessorCache = new HashMap<>();

    /**
     * Found lazily by getGlintTexture and reset to null on each revision change.
     */
    private BufferedImage glintTexture;
    /**
     * Starts at a value no revision should equal, so the first draw records the current revision
     * (0 when there is no asset source) and clears the still-empty caches.
     */
    private long lastAssetRevision = Long.MIN_VALUE;

    MinecraftItemRenderer(MinecraftAssetSource assetSource) {
        this.assetSource = assetSource;
    }

    /**
     * Entry point. It refreshes caches, adapts the item, resolves its model and then picks the
     * flat-sprite path, the 3D path or the fallback sprite. x and y are the icon's top-left corner
     * in screen units, and z only raises the depth values of 3D quads.
     */
    void drawItem(Object rawItem, int x, int y, int z) {
        // Must run before any cache lookup so that nothing resolved against an older asset
        // revision is reused.
        refreshAssetCachesIfNeeded();
        MinecraftRenderItem item = adaptItem(rawItem);
        // Unknown object shapes, items without an id and empty items draw nothing at all, not even
        // the fallback.
        if (item == null || item.isEmpty()) {
            return;
        }

        // Any exception thrown while resolving or building geometry ends in the fallback sprite,
        // so broken model JSON still produces an icon.
        try {
            ResolvedItemModel model = resolveItemModel(item);
            if (model == null || model.layers().isEmpty()) {
                drawFallback(item, x, y);
                return;
            }
            // Models made only of generated layers draw as flat sprites and return here. Anything
            // with elements returns false and continues to the 3D path.
            if (drawFlatItemModel(item, model, x, y)) {
                return;
            }
            PreparedGeometry geometry = prepareGeometry(model);
            // Every layer can resolve yet contribute no quads, for example a model with neither
            // layer textures nor elements. In that case the fallback sprite is drawn instead of
            // nothing.
            if (geometry.quads().isEmpty()) {
                drawFallback(item, x, y);
                return;
            }
            renderGeometry(item, geometry, x, y, z);
        } catch (Exception exception) {
            drawFallback(item, x, y);
        }
    }

    private void refreshAssetCachesIfNeeded() {
        long revision = assetSource != null ? assetSource.getRevision() : 0L;
        if (revision == lastAssetRevision) {
            return;
        }
        lastAssetRevision = revision;
        itemDefinitionCache.clear();
        modelDefinitionCache.clear();
        resolvedModelCache.clear();
        baseGeometryCache.clear();
        animatedTextureCache.clear();
        textureImageCache.clear();
        clampedTextureCache.clear();
        repeatingTextureCache.clear();
        glintTexture = null;
    }

    /**
     * Projects each quad through the gui display transform, drops faces that point away from the
     * viewer, sorts what remains by depth and draws it back to front with blending on. GL state is
     * reset afterwards to texturing off, blending off, white color and no bound texture.
     */
    private void renderGeometry(MinecraftRenderItem item, PreparedGeometry geometry, int x, int y, int z) {
        Matrix4f transform = createGuiTransform(geometry.display());
        List<ProjectedQuad> projected = new ArrayList<>(geometry.quads().size());
        // Glint is decided once per item and copied into every projected quad, so every visible
        // face gets the overlay.
        boolean glint = hasGlint(item);

        for (PreparedQuad preparedQuad : geometry.quads()) {
            ModelQuad quad = preparedQuad.quad();
            // For animated textures loadTexture returns the current frame, and each frame is a
            // separate image with its own GL texture id.
            BufferedImage texture = loadTexture(quad.texture());
            if (texture == null) {
                continue;
            }
            // The normal goes through the same rotation and scale as the positions and is then
            // renormalized. Faces whose transformed normal has z of 0.01 or less face away from
            // the viewer and are skipped, which culls the back faces of generated layers.
            Vector3f normal = transform.transformDirection(new Vector3f(quad.normal())).normalize();
            if (normal.z <= 0.01F) {
                continue;
            }

            ProjectedVertex[] vertices = new ProjectedVertex[4];
            // Depth starts at z*1000 and each transformed vertex z is added, and each vertex keeps
            // the running total at its step. For z=1 and vertex z values 3, 3, -3, -3, the stored
            // totals are 1003, 1006, 1003, 1000 and the quad's depth is 1000/4 = 250.
            float depth = z * 1000.0F;
            for (int i = 0; i < quad.vertices().length; i++) {
                ModelVertex vertex = quad.vertices()[i];
                Vector3f position = transform.transformPosition(new Vector3f(
                        vertex.x() - MODEL_CENTER,
                        vertex.y() - MODEL_CENTER,
                        vertex.z() - MODEL_CENTER
                ));
                // Screen y is flipped because model y points up and screen y points down. With an
                // identity transform, model (16,16) becomes position (8,8) and lands at screen
                // (x+16, y+0), the top-right corner.
                float screenX = x + MODEL_CENTER + position.x;
                float screenY = y + MODEL_CENTER - position.y;
                depth += position.z;
                // Face UVs are in 0..16 texture units and are divided by 16 to reach GL's 0..1
                // range, so a face spanning u 0..16 covers the whole image.
                vertices[i] = new ProjectedVertex(screenX, screenY, depth, vertex.u() / ITEM_SIZE, vertex.v() / ITEM_SIZE);
            }

            // Faces with shade off, including every generated layer, keep full brightness. Only
            // shaded element and box faces go through computeBrightness.
            float brightness = quad.shade() ? computeBrightness(normal, geometry.frontLit()) : 1.0F;
            // The ARGB tint is resolved per quad because each face may carry its own tint index
            // and texture, and layers may bring different tint sources.
            int tintColor = resolveTintColor(item, quad.tintIndex(), quad.texture(), preparedQuad.tintSources());
            projected.add(new ProjectedQuad(texture, vertices, brightness, tintColor, depth / 4.0F, glint));
        }

        // Every quad can be culled or lack a texture. Falling back here keeps the icon from
        // disappearing.
        if (projected.isEmpty()) {
            drawFallback(item, x, y);
            return;
        }

        // Ascending sort by averaged depth, so quads with smaller depth are drawn first and later
        // quads blend over them. There is no depth test, so this order alone decides overlap.
        projected.sort(Comparator.comparingDouble(ProjectedQuad::depth));
        GL11.glEnable(GL11.GL_BLEND);
        // Color blends by source alpha, while destination alpha accumulates coverage instead of
        // being overwritten by each quad's alpha.
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        for (ProjectedQuad quad : projected) {
            drawProjectedQuad(quad);
        }
        // Restores the state the caller expects after drawing: no bound texture, white color,
        // texturing and blending off.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws one projected quad with its texture, multiplying tint by brightness on RGB only. For
     * tint 0xFF8040C0 at brightness 0.5, red is 128/255*0.5 ≈ 0.25 and alpha stays 1.0.
     */
    private void drawProjectedQuad(ProjectedQuad quad) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, getTextureId(quad.texture(), false));
        float alpha = ((quad.tintColor() >> 24) & 0xFF) / 255.0F;
        float red = ((quad.tintColor() >> 16) & 0xFF) / 255.0F * quad.brightness();
        float green = ((quad.tintColor() >> 8) & 0xFF) / 255.0F * quad.brightness();
        float blue = (quad.tintColor() & 0xFF) / 255.0F * quad.brightness();
        GL11.glColor4f(red, green, blue, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        for (ProjectedVertex vertex : quad.vertices()) {
            GL11.glTexCoord2f(vertex.u(), vertex.v());
            // The accumulated depth is scaled by 0.0001 before it reaches GL, so the depth of 250
            // from the example in renderGeometry becomes a GL z of 0.025.
            GL11.glVertex3f(vertex.x(), vertex.y(), vertex.z() * 0.0001F);
        }
        GL11.glEnd();
        // The glint is drawn right after its own face, so a later face that overlaps it covers
        // both the face and its glint.
        if (quad.glint()) {
            drawGlint(quad.vertices());
        }
    }

    /**
     * Adds two additive glint passes over the quad that scroll in opposite directions over a
     * 3-second cycle. Each pass uses its own color, skew and small z offset, and standard alpha
     * blending is restored before returning.
     */
    private void drawGlint(ProjectedVertex[] vertices) {
        BufferedImage texture = getGlintTexture();
        // When none of the candidate glint textures exists the overlay is skipped, and the face
        // stays drawn without it.
        if (texture == null) {
            return;
        }
        float time = (System.currentTimeMillis() % 3000L) / 3000.0F;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, getTextureId(texture, true));
        // Blending with GL_ONE as the destination color factor adds the glint color on top of the
        // face instead of replacing it.
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(0.84F, 0.50F, 1.0F, 0.62F);
        drawGlintPass(vertices, time, 0.32F, 0.0001F);
        GL11.glColor4f(0.68F, 0.30F, 0.98F, 0.40F);
        drawGlintPass(vertices, -time * 0.72F, -0.26F, 0.00018F);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Draws one glint layer over the quad's screen positions. Texture coordinates come from screen
     * x/y, so the pattern stays fixed to the screen and does not follow the face's UVs. With
     * vertex (32,16), diagonal 0.32 and time 0, u = (32+5.12)/56 ≈ 0.663 and v = (16-10.24)/56 ≈
     * 0.103.
     */
    private void drawGlintPass(ProjectedVertex[] vertices, float time, float diagonal, float zOffset) {
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        // The pass is moved slightly along z on the modelview stack and its vertices also get
        // zOffset added. The push/pop pair keeps this translation from leaking into later draws.
        GL11.glTranslatef(0.0F, 0.0F, zOffset);
        GL11.glBegin(GL11.GL_QUADS);
        for (ProjectedVertex vertex : vertices) {
            float u = (vertex.x() + vertex.y() * diagonal) / ITEM_SIZE / GLINT_SCALE + time;
            float v = (vertex.y() - vertex.x() * diagonal) / ITEM_SIZE / GLINT_SCALE + time * 0.45F;
            GL11.glTexCoord2f(u, v);
            GL11.glVertex3f(vertex.x(), vertex.y(), vertex.z() * 0.0001F + zOffset);
        }
        GL11.glEnd();
        GL11.glPopMatrix();
    }

    /**
     * Front-lit models scale only by facing: normal z of 1 gives 1.0 and z of 0.5 gives 0.92, with
     * 0.84 as the floor. Side-lit models mix two fixed lights with a frontal term over a 0.48
     * floor, capped at 1.0.
     */
    private float computeBrightness(Vector3f normal, boolean frontLit) {
        if (frontLit) {
            return Math.max(0.84F, Math.min(1.0F, 0.84F + normal.z * 0.16F));
        }
        // For a face pointing at the viewer (0,0,1), this first dot product is negative and clamps
        // to 0, the second is about 0.566, and the result is 0.48 + 0.566*0.18 + 0.12 ≈ 0.70. A
        // face pointing up (0,1,0) gets about 0.48 + 0.242 + 0.146 ≈ 0.87.
        float first = Math.max(0.0F, normal.dot(LIGHT_0));
        float second = Math.max(0.0F, normal.dot(LIGHT_1));
        float front = Math.max(0.0F, normal.z);
        return Math.max(0.48F, Math.min(1.0F, 0.48F + first * 0.30F + second * 0.18F + front * 0.12F));
    }

    /**
     * JOML post-multiplies, so a point is scaled first, then rotated about Z, Y and X in that
     * order, then translated. Translation is in model units, applied after the model has been
     * re-centered on 8.
     */
    private Matrix4f createGuiTransform(DisplayTransform display) {
        DisplayTransform effective = display != null ? display : FALLBACK_GUI;
        return new Matrix4f()
                .identity()
                .translate(effective.translation())
                .rotateX((float) Math.toRadians(effective.rotation().x))
                .rotateY((float) Math.toRadians(effective.rotation().y))
                .rotateZ((float) Math.toRadians(effective.rotation().z))
                .scale(effective.scale());
    }

    /**
     * Merges the base geometry of every resolved layer in order. The first layer decides the
     * display transform, and front lighting is turned on if any layer asks for it. Each quad is
     * paired with its layer's tint sources, because tint indexes refer to that layer's list.
     */
    private PreparedGeometry prepareGeometry(ResolvedItemModel itemModel) {
        List<PreparedQuad> quads = new ArrayList<>();
        DisplayTransform display = null;
        boolean frontLit = false;

        for (ResolvedItemLayer layer : itemModel.layers()) {
            // Special models arrive with ready geometry. All other layers are built, or taken from
            // the cache, by model location.
            BaseGeometry geometry = layer.geometry() != null ? layer.geometry() : prepareBaseGeometry(layer.model());
            if (display == null) {
                display = geometry.display();
                frontLit = geometry.frontLit();
            } else {
                frontLit |= geometry.frontLit();
            }
            for (ModelQuad quad : geometry.quads()) {
                quads.add(new PreparedQuad(quad, layer.tintSources()));
            }
        }
        return new PreparedGeometry(List.copyOf(quads), display != null ? display : FALLBACK_GUI, frontLit);
    }

    /**
     * Builds and caches quads for one resolved model. Generated layer slabs are made only when the
     * model has layer textures and no elements. Element faces are appended after them, and
     * gui_light "front" (any case) sets front lighting.
     */
    private BaseGeometry prepareBaseGeometry(ResolvedModel model) {
        BaseGeometry cached = baseGeometryCache.get(model.location());
        if (cached != null) {
            return cached;
        }

        List<ModelQuad> quads = new ArrayList<>();
        List<String> layers = resolveLayerTextures(model);
        // A model that has elements ignores its layerN textures for geometry. Those textures still
        // matter for fallbackTextureLocation.
        if (!layers.isEmpty() && model.elements().isEmpty()) {
            for (int index = 0; index < layers.size(); index++) {
                buildGeneratedLayer(quads, layers.get(index), index);
            }
        }

        for (ModelElement element : model.elements()) {
            addElementQuads(quads, model, element);
        }

        BaseGeometry geometry = new BaseGeometry(
                List.copyOf(quads),
                model.display(),
                "front".equalsIgnoreCase(model.guiLight())
        );
        baseGeometryCache.put(model.location(), geometry);
        return geometry;
    }

    /**
     * The layer index doubles as the tint index, so layer1 of a generated model asks for tint 1.
     * For index 1 the front face sits at z 8.51 and the back face at 7.51.
     */
    private void buildGeneratedLayer(List<ModelQuad> quads, String texture, int tintIndex) {
        float offset = tintIndex * GENERATED_LAYER_Z_STEP;
        quads.add(frontFace(texture, tintIndex, ITEM_FRONT_Z + offset));
        quads.add(backFace(texture, tintIndex, ITEM_BACK_Z + offset));
    }

    /**
     * The front slab face is unshaded and faces +z. Texture v=0 is mapped to model y=16, so the
     * top row of the image appears at the top of the icon.
     */
    private ModelQuad frontFace(String texture, int tintIndex, float z) {
        return new ModelQuad(
                texture,
                new Vector3f(0.0F, 0.0F, 1.0F),
                false,
                tintIndex,
                new ModelVertex[] {
                        new ModelVertex(0.0F, ITEM_SIZE, z, 0.0F, 0.0F),
                        new ModelVertex(ITEM_SIZE, ITEM_SIZE, z, ITEM_SIZE, 0.0F),
                        new ModelVertex(ITEM_SIZE, 0.0F, z, ITEM_SIZE, ITEM_SIZE),
                        new ModelVertex(0.0F, 0.0F, z, 0.0F, ITEM_SIZE)
                }
        );
    }

    /**
     * The back face uses the same rows as the front but mirrors u, so seen from behind the sprite
     * reads as its mirror image, as the back of a sheet would.
     */
    private ModelQuad backFace(String texture, int tintIndex, float z) {
        return new ModelQuad(
                texture,
                new Vector3f(0.0F, 0.0F, -1.0F),
                false,
                tintIndex,
                new ModelVertex[] {
                        new ModelVertex(ITEM_SIZE, ITEM_SIZE, z, 0.0F, 0.0F),
                        new ModelVertex(0.0F, ITEM_SIZE, z, ITEM_SIZE, 0.0F),
                        new ModelVertex(0.0F, 0.0F, z, ITEM_SIZE, ITEM_SIZE),
                        new ModelVertex(ITEM_SIZE, 0.0F, z, 0.0F, ITEM_SIZE)
                }
        );
    }

    /**
     * Turns each face of an element into a quad. Faces whose texture reference cannot be resolved
     * are skipped, and a face without an explicit uv takes one derived from the element's bounds.
     */
    private void addElementQuads(List<ModelQuad> quads, ResolvedModel model, ModelElement element) {
        for (Map.Entry<Direction, ModelFace> entry : element.faces().entrySet()) {
            Direction direction = entry.getKey();
            ModelFace face = entry.getValue();
            String texture = resolveTextureReference(model, face.texture());
            if (texture == null) {
                continue;
            }

            float[] uv = face.uv() != null ? face.uv() : defaultUv(direction, element.from(), element.to());
            // Direction.normal() returns a fresh vector, so applyElementRotation can rotate it in
            // place without changing the enum constant.
            Vector3f normal = direction.normal();
            ModelVertex[] vertices = faceVertices(direction, element.from(), element.to(), uv, face.rotation());
            if (element.rotation() != null) {
                applyElementRotation(vertices, normal, element.rotation());
            }
            quads.add(new ModelQuad(texture, normal, element.shade(), face.tintIndex(), vertices));
        }
    }

    /**
     * Rotates the quad's vertices and normal about the element's origin on one axis. With rescale
     * on, the two axes crossing the rotation axis are stretched by 1/cos(angle): 22.5 degrees
     * gives about 1.082 and 45 degrees about 1.414, so a rotated face still spans the element's
     * extent.
     */
    private void applyElementRotation(ModelVertex[] vertices, Vector3f normal, ElementRotation rotation) {
        Matrix4f matrix = new Matrix4f().identity();
        Vector3f origin = rotation.origin();
        // The pivot is applied as translate(origin), then rotate and scale, then
        // translate(-origin), which makes the rotation happen about the origin and not about model
        // space zero.
        matrix.translate(origin);
        if (rotation.axis() == Axis.X) {
            matrix.rotateX((float) Math.toRadians(rotation.angle()));
        } else if (rotation.axis() == Axis.Y) {
            matrix.rotateY((float) Math.toRadians(rotation.angle()));
        } else {
            matrix.rotateZ((float) Math.toRadians(rotation.angle()));
        }
        if (rotation.rescale()) {
            float scale = (float) (1.0 / Math.cos(Math.toRadians(rotation.angle())));
            if (rotation.axis() == Axis.X) {
                matrix.scale(1.0F, scale, scale);
            } else if (rotation.axis() == Axis.Y) {
                matrix.scale(scale, 1.0F, scale);
            } else {
                matrix.scale(scale, scale, 1.0F);
            }
        }
        matrix.translate(new Vector3f(origin).negate());
        for (int i = 0; i < vertices.length; i++) {
            Vector3f position = matrix.transformPosition(new Vector3f(vertices[i].x(), vertices[i].y(), vertices[i].z()));
            vertices[i] = new ModelVertex(position.x, position.y, position.z, vertices[i].u(), vertices[i].v());
        }
        // The normal goes through the same matrix, scale included, and is then renormalized, so
        // shading and back-face culling follow the rotated face.
        matrix.transformDirection(normal).normalize();
    }

    /**
     * Picks the four corners of a face in a fixed winding per direction and gives them UV corners
     * in (u0,v0), (u1,v0), (u1,v1), (u0,v1) order. Face rotation shifts which UV corner each
     * position receives.
     */
    private ModelVertex[] faceVertices(Direction direction, Vector3f from, Vector3f to, float[] uv, int rotation) {
        Vector3f[] positions = switch (direction) {
            case DOWN -> new Vector3f[] {
                    new Vector3f(from.x, from.y, to.z),
                    new Vector3f(to.x, from.y, to.z),
                    new Vector3f(to.x, from.y, from.z),
                    new Vector3f(from.x, from.y, from.z)
            };
            case UP -> new Vector3f[] {
                    new Vector3f(from.x, to.y, from.z),
                    new Vector3f(to.x, to.y, from.z),
                    new Vector3f(to.x, to.y, to.z),
                    new Vector3f(from.x, to.y, to.z)
            };
            case NORTH -> new Vector3f[] {
                    new Vector3f(to.x, to.y, from.z),
                    new Vector3f(from.x, to.y, from.z),
                    new Vector3f(from.x, from.y, from.z),
                    new Vector3f(to.x, from.y, from.z)
            };
            case SOUTH -> new Vector3f[] {
                    new Vector3f(from.x, to.y, to.z),
                    new Vector3f(to.x, to.y, to.z),
                    new Vector3f(to.x, from.y, to.z),
                    new Vector3f(from.x, from.y, to.z)
            };
            case WEST -> new Vector3f[] {
                    new Vector3f(from.x, to.y, to.z),
                    new Vector3f(from.x, to.y, from.z),
                    new Vector3f(from.x, from.y, from.z),
                    new Vector3f(from.x, from.y, to.z)
            };
            case EAST -> new Vector3f[] {
                    new Vector3f(to.x, to.y, from.z),
                    new Vector3f(to.x, to.y, to.z),
                    new Vector3f(to.x, from.y, to.z),
                    new Vector3f(to.x, from.y, from.z)
            };
        };

        float[][] uvPairs = {
                { uv[0], uv[1] },
                { uv[2], uv[1] },
                { uv[2], uv[3] },
                { uv[0], uv[3] }
        };
        // Only whole quarter turns count. 90 degrees gives 1 turn, so vertex 0 takes pair 3
        // (u0,v1). -90 gives floorMod(-1,4) = 3 turns. 45 truncates to 0 and has no effect.
        int turns = Math.floorMod(rotation / 90, 4);
        ModelVertex[] vertices = new ModelVertex[4];
        for (int i = 0; i < 4; i++) {
            float[] pair = uvPairs[Math.floorMod(i - turns, 4)];
            vertices[i] = new ModelVertex(positions[i].x, positions[i].y, positions[i].z, pair[0], pair[1]);
        }
        return vertices;
    }

    /**
     * Derives a face's UV rectangle from the element's bounds. Several faces flip v with 16 - y
     * because texture rows run downward while model y runs upward. A south face from (2,0) to
     * (14,10) gets uv {2, 6, 14, 16}.
     */
    private float[] defaultUv(Direction direction, Vector3f from, Vector3f to) {
        return switch (direction) {
            case DOWN -> new float[] { from.x, ITEM_SIZE - to.z, to.x, ITEM_SIZE - from.z };
            case UP -> new float[] { from.x, from.z, to.x, to.z };
            case NORTH -> new float[] { ITEM_SIZE - to.x, ITEM_SIZE - to.y, ITEM_SIZE - from.x, ITEM_SIZE - from.y };
            case SOUTH -> new float[] { from.x, ITEM_SIZE - to.y, to.x, ITEM_SIZE - from.y };
            case WEST -> new float[] { from.z, ITEM_SIZE - to.y, to.z, ITEM_SIZE - from.y };
            case EAST -> new float[] { ITEM_SIZE - to.z, ITEM_SIZE - to.y, ITEM_SIZE - from.z, ITEM_SIZE - from.y };
        };
    }

    /**
     * Collects layerN texture keys and sorts them by the number after "layer". Keys such as
     * layer0, layer1, layer10, layer2 end up in numeric order 0, 1, 2, 10, and a suffix that does
     * not parse sorts last.
     */
    private List<String> resolveLayerTextures(ResolvedModel model) {
        List<Map.Entry<String, String>> entries = new ArrayList<>();
        for (Map.Entry<String, String> entry : model.textures().entrySet()) {
            if (entry.getKey().startsWith("layer")) {
                entries.add(entry);
            }
        }
        entries.sort(Comparator.comparingInt(layerEntry -> parseInt(layerEntry.getKey().substring(5), Integer.MAX_VALUE)));

        List<String> layers = new ArrayList<>(entries.size());
        for (Map.Entry<String, String> entry : entries) {
            // References that do not resolve are dropped, so later layers move up and their list
            // position, which becomes the tint index, can differ from the number in the key.
            String texture = resolveTextureReference(model, entry.getValue());
            if (texture != null) {
                layers.add(texture);
            }
        }
        return layers;
    }

    /**
     * An item definition wins when it yields at least one layer. Otherwise the item model at
     * "namespace:item/path" is resolved with its overrides, as one layer with no tint sources, so
     * its tints come from the legacy rules.
     */
    private ResolvedItemModel resolveItemModel(MinecraftRenderItem item) {
        ResolvedItemModel itemDefinitionModel = resolveItemDefinition(item);
        if (itemDefinitionModel != null && !itemDefinitionModel.layers().isEmpty()) {
            return itemDefinitionModel;
        }

        String modelLocation = toModelLocation(item.id(), "item");
        ResolvedModel model = resolveOverrides(resolveModel(modelLocation), item, new HashSet<>());
        if (model == null) {
            return null;
        }
        return new ResolvedItemModel(List.of(new ResolvedItemLayer(model, null, List.of())));
    }

    /**
     * Applies predicate overrides. When several overrides match, the last one in list order whose
     * model resolves wins. The chosen model's own overrides are then applied in turn, and the
     * visited set stops at a location already seen so a cycle ends instead of recursing forever.
     */
    private ResolvedModel resolveOverrides(ResolvedModel model, MinecraftRenderItem item, Set<String> visited) {
        if (model == null || !visited.add(model.location())) {
            return model;
        }

        ResolvedModel selected = model;
        for (ModelOverride override : model.overrides()) {
            if (!matchesOverride(item, override)) {
                continue;
            }
            ResolvedModel overrideModel = resolveModel(override.model());
            if (overrideModel != null) {
                selected = overrideModel;
            }
        }

        // Recursion happens only when the selection moved to a different model. A model that
        // selects itself, or matches nothing, is returned as it is.
        if (!Objects.equals(selected.location(), model.location())) {
            return resolveOverrides(selected, item, visited);
        }
        return selected;
    }

    /**
     * Returns null when the item has no definition file or its root node could not be parsed,
     * which sends resolveItemModel to the legacy model path.
     */
    private ResolvedItemModel resolveItemDefinition(MinecraftRenderItem item) {
        ItemDefinition definition = loadItemDefinition(item.id());
        if (definition == null || definition.root() == null) {
            return null;
        }
        return resolveItemNode(definition.root(), item, definition.namespace(), new HashSet<>());
    }

    /**
     * Walks the item-definition node tree against the item's state and collects model layers. Any
     * branch that cannot resolve returns null, and parents treat null as contributing nothing.
     */
    private ResolvedItemModel resolveItemNode(ItemNode node, MinecraftRenderItem item, String namespace, Set<String> visited) {
        if (node == null) {
            return null;
        }
        // A plain model node still gets legacy overrides applied, and it keeps its tint sources
        // for resolveTintColor.
        if (node instanceof ModelItemNode modelNode) {
            ResolvedModel model = resolveOverrides(resolveModel(modelNode.model()), item, new HashSet<>());
            if (model == null) {
                return null;
            }
            return new ResolvedItemModel(List.of(new ResolvedItemLayer(model, null, modelNode.tints())));
        }
        // Composite children are flattened in order, so layers drawn later sit on top. Children
        // that resolve to null are skipped, and the node is null only if every child failed.
        if (node instanceof CompositeItemNode compositeNode) {
            List<ResolvedItemLayer> layers = new ArrayList<>();
            for (ItemNode child : compositeNode.models()) {
                ResolvedItemModel resolved = resolveItemNode(child, item, namespace, visited);
                if (resolved != null) {
                    layers.addAll(resolved.layers());
                }
            }
            return layers.isEmpty() ? null : new ResolvedItemModel(List.copyOf(layers));
        }
        if (node instanceof ConditionItemNode conditionNode) {
            boolean result = evaluateCondition(conditionNode.property(), item);
            return resolveItemNode(result ? conditionNode.onTrue() : conditionNode.onFalse(), item, namespace, visited);
        }
        // The first case whose values match and whose model resolves wins. A matching case that
        // fails to resolve does not stop the search, and the fallback is used when no case
        // produces a model.
        if (node instanceof SelectItemNode selectNode) {
            String value = resolveSelectValue(selectNode.property(), item);
            for (SelectCase itemCase : selectNode.cases()) {
                if (itemCase.matches(value)) {
                    ResolvedItemModel resolved = resolveItemNode(itemCase.model(), item, namespace, visited);
                    if (resolved != null) {
                        return resolved;
                    }
                }
            }
            return resolveItemNode(selectNode.fallback(), item, namespace, visited);
        }
        // Entries are sorted ascending by threshold at parse time, so the scan keeps the last
        // entry whose threshold is at or below the value. With thresholds 0.2, 0.5, 0.9 and value
        // 0.6 it picks the 0.5 entry, and a value below 0.2 uses the fallback.
        if (node instanceof RangeDispatchItemNode rangeNode) {
            double value = resolveRangeDispatchValue(rangeNode, item);
            ItemNode selected = rangeNode.fallback();
            for (RangeEntry entry : rangeNode.entries()) {
                if (value >= entry.threshold()) {
                    selected = entry.model();
                } else {
                    break;
                }
            }
            return resolveItemNode(selected, item, namespace, visited);
        }
        // A known special type brings its own geometry and textures. An unknown or blank type
        // falls back to drawing the node's base model through the normal path.
        if (node instanceof SpecialItemNode specialNode) {
            ResolvedSpecialModel specialModel = resolveSpecialModel(specialNode, item);
            if (specialModel != null) {
                return new ResolvedItemModel(List.of(new ResolvedItemLayer(
                        specialModel.model(),
                        specialModel.geometry(),
                        specialModel.tintSources()
                )));
            }
            ResolvedModel baseModel = resolveOverrides(resolveModel(specialNode.base()), item, new HashSet<>());
            if (baseModel == null) {
                return null;
            }
            return new ResolvedItemModel(List.of(new ResolvedItemLayer(baseModel, null, List.of())));
        }
        return null;
    }

    /**
     * The type was stripped of any namespace and lowercased when parsed, so "minecraft:chest" and
     * "chest" both reach the chest builder.
     */
    private ResolvedSpecialModel resolveSpecialModel(SpecialItemNode specialNode, MinecraftRenderItem item) {
        String type = specialNode.specialType();
        if (type == null || type.isBlank()) {
            return null;
        }
        return switch (type) {
            case "head", "player_head" -> buildHeadSpecialModel(specialNode.base(), specialNode.arguments(), type);
            case "banner" -> buildBannerSpecialModel(specialNode.base(), specialNode.arguments());
            case "shield" -> buildShieldSpecialModel(specialNode.base(), item);
            case "chest" -> buildChestSpecialModel(specialNode.base(), specialNode.arguments());
            case "shulker_box" -> buildShulkerSpecialModel(specialNode.base(), specialNode.arguments());
            case "bed" -> buildBedSpecialModel(specialNode.base(), specialNode.arguments());
            case "decorated_pot" -> buildDecoratedPotSpecialModel(specialNode.base());
            default -> null;
        };
    }

    /**
     * Builds a chest from three boxes on a 64x64 atlas. The variant comes from the first non-blank
     * of texture, variant or type, reduced to its path and defaulting to normal. The cache key
     * includes the variant, so each variant's atlas is generated once per revision.
     */
    private ResolvedSpecialModel buildChestSpecialModel(String base, Map<String, Object> arguments) {
        String variant = path(firstString(arguments, "texture", "variant", "type"));
        if (variant.isBlank()) {
            variant = "normal";
        }
        String textureLocation = normalizeTextureLocation("minecraft:entity/chest/" + variant, "minecraft");
        String key = "generated:special/chest/" + variant;

        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        // The entity texture is resampled to exactly 64x64 so that box UVs in 64-pixel atlas units
        // line up whatever the source resolution is. An unreadable texture yields the
        // missing-texture checkerboard.
        textures.put("chest", cacheGeneratedTexture(key + "/atlas", cropTexture(textureLocation, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 64, 64)));

        List<ModelQuad> quads = new ArrayList<>();
        String chestTexture = textures.get("chest");
        addVanillaBox(quads, 1.0F, 0.0F, 1.0F, 14.0F, 10.0F, 14.0F, 0, 19, chestTexture, 64.0F, 64.0F);
        addVanillaBox(quads, 1.0F, 9.0F, 1.0F, 14.0F, 5.0F, 14.0F, 0, 0, chestTexture, 64.0F, 64.0F);
        addVanillaBox(quads, 7.0F, 7.0F, 15.0F, 2.0F, 4.0F, 1.0F, 0, 0, chestTexture, 64.0F, 64.0F);

        // The chest uses its own gui pose and "side" lighting and ignores any display or lighting
        // on the base model.
        DisplayTransform display = new DisplayTransform(
                new Vector3f(30.0F, 45.0F, 0.0F),
                new Vector3f(0.0F, 0.0F, 0.0F),
                new Vector3f(0.625F, 0.625F, 0.625F)
        );
        ResolvedModel model = createSpecialModel(key, base, List.of(), textures, display, "side");
        BaseGeometry geometry = new BaseGeometry(List.copyOf(quads), model.display(), "front".equalsIgnoreCase(model.guiLight()));
        return new ResolvedSpecialModel(model, geometry, List.of());
    }

    /**
     * Builds a shulker box from two boxes on a 64x64 atlas. It passes no display or lighting
     * override, so the base model's gui display and lighting are used when the base resolves.
     */
    private ResolvedSpecialModel buildShulkerSpecialModel(String base, Map<String, Object> arguments) {
        String variant = path(firstString(arguments, "texture", "variant"));
        if (variant.isBlank()) {
            variant = "shulker";
        }
        String textureLocation = normalizeTextureLocation("minecraft:entity/shulker/" + variant, "minecraft");
        String key = "generated:special/shulker/" + variant;

        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        textures.put("shulker", cacheGeneratedTexture(key + "/atlas", cropTexture(textureLocation, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 64, 64)));

        List<ModelQuad> quads = new ArrayList<>();
        // Moves parts to (8,0,8) and flips y and z. A box corner at (-8,-8,-8) becomes (-8,8,8)
        // after the flip and (0,8,16) after the move, which puts the boxes inside the 0..16 model
        // space.
        PartTransform transform = new PartTransform(8.0F, 0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, -1.0F);
        String shulkerTexture = textures.get("shulker");
        addVanillaBox(quads, -8.0F, -8.0F, -8.0F, 16.0F, 8.0F, 16.0F, 0, 28, shulkerTexture, 64.0F, 64.0F, transform, true);
        addVanillaBox(quads, -8.0F, -16.0F, -8.0F, 16.0F, 12.0F, 16.0F, 0, 0, shulkerTexture, 64.0F, 64.0F, transform, true);

        ResolvedModel model = createSpecialModel(key, base, List.of(), textures);
        BaseGeometry geometry = new BaseGeometry(List.copyOf(quads), model.display(), "front".equalsIgnoreCase(model.guiLight()));
        return new ResolvedSpecialModel(model, geometry, List.of());
    }

    /**
     * Builds a bed from a head part and a foot part, each a 16x16x6 slab with two 3x3x3 legs, on a
     * 64x64 atlas. The color comes from the texture or color argument and defaults to red.
     */
    private ResolvedSpecialModel buildBedSpecialModel(String base, Map<String, Object> arguments) {
        String color = path(firstString(arguments, "texture", "color"));
        if (color.isBlank()) {
            color = "red";
        }
        String textureLocation = normalizeTextureLocation("minecraft:entity/bed/" + color, "minecraft");
        String key = "generated:special/bed/" + color;

        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        textures.put("bed", cacheGeneratedTexture(key + "/atlas", cropTexture(textureLocation, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 64, 64)));

        List<ModelQuad> quads = new ArrayList<>();
        // Each part's matrix applies, innermost first, a 180 degree Z turn about (8,8,8), then a
        // 90 degree X turn, then a lift of 9. The foot's matrix is the same except that it is also
        // moved 16 along -z.
        PartTransform headTransform = new PartTransform(new Matrix4f()
                .identity()
                .translate(0.0F, 9.0F, 0.0F)
                .rotateX((float) Math.toRadians(90.0))
                .translate(8.0F, 8.0F, 8.0F)
                .rotateZ((float) Math.toRadians(180.0))
                .translate(-8.0F, -8.0F, -8.0F));
        PartTransform footTransform = new PartTransform(new Matrix4f()
                .identity()
                .translate(0.0F, 9.0F, -16.0F)
                .rotateX((float) Math.toRadians(90.0))
                .translate(8.0F, 8.0F, 8.0F)
                .rotateZ((float) Math.toRadians(180.0))
                .translate(-8.0F, -8.0F, -8.0F));

        String bedTexture = textures.get("bed");
        addVanillaBox(quads, 0.0F, 0.0F, 0.0F, 16.0F, 16.0F, 6.0F, 0, 0, bedTexture, 64.0F, 64.0F, headTransform, true);
        // Each leg composes an extra X and Z rotation after its part's matrix, so the leg is
        // rotated in the part's own space before the part's placement applies.
        addVanillaBox(quads, 0.0F, 6.0F, 0.0F, 3.0F, 3.0F, 3.0F, 50, 6, bedTexture, 64.0F, 64.0F, headTransform.compose(new PartTransform(0.0F, 0.0F, 0.0F, 90.0F, 0.0F, 90.0F, 1.0F, 1.0F, 1.0F)), true);
        addVanillaBox(quads, -16.0F, 6.0F, 0.0F, 3.0F, 3.0F, 3.0F, 50, 18, bedTexture, 64.0F, 64.0F, headTransform.compose(new PartTransform(0.0F, 0.0F, 0.0F, 90.0F, 0.0F, 180.0F, 1.0F, 1.0F, 1.0F)), true);
        addVanillaBox(quads, 0.0F, 0.0F, 0.0F, 16.0F, 16.0F, 6.0F, 0, 22, bedTexture, 64.0F, 64.0F, footTransform, true);
        addVanillaBox(quads, 0.0F, 6.0F, -16.0F, 3.0F, 3.0F, 3.0F, 50, 0, bedTexture, 64.0F, 64.0F, footTransform.compose(new PartTransform(0.0F, 0.0F, 0.0F, 90.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F)), true);
        addVanillaBox(quads, -16.0F, 6.0F, -16.0F, 3.0F, 3.0F, 3.0F, 50, 12, bedTexture, 64.0F, 64.0F, footTransform.compose(new PartTransform(0.0F, 0.0F, 0.0F, 90.0F, 0.0F, 270.0F, 1.0F, 1.0F, 1.0F)), true);

        DisplayTransform display = new DisplayTransform(
                new Vector3f(30.0F, 160.0F, 0.0F),
                new Vector3f(2.0F, 3.0F, 0.0F),
                new Vector3f(0.5325F, 0.5325F, 0.5325F)
        );
        ResolvedModel model = createSpecialModel(key, base, List.of(), textures, display, "front");
        BaseGeometry geometry = new BaseGeometry(List.copyOf(quads), model.display(), "front".equalsIgnoreCase(model.guiLight()));
        return new ResolvedSpecialModel(model, geometry, List.of());
    }

    /**
     * Builds a banner from a dyed cloth and a pole and crossbar with one solid color. The color
     * name is lowercased and defaults to white, and a name missing from the dye table tints with
     * 0xFFFFFF, which leaves the base texture unchanged.
     */
    private ResolvedSpecialModel buildBannerSpecialModel(String base, Map<String, Object> arguments) {
        String colorName = firstString(arguments, "color", "texture");
        int dyeColor = DYE_COLORS.getOrDefault(colorName == null ? "white" : colorName.toLowerCase(Locale.ROOT), 0xFFFFFF);
        String key = "generated:special/banner/" + (colorName == null ? "white" : colorName.toLowerCase(Locale.ROOT));

        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        // The cache key holds the color name, so each dye gets its own tinted copy of the banner
        // base texture. tintImage returns null for a null image, and cacheGeneratedTexture then
        // stores the missing texture.
        textures.put("cloth", cacheGeneratedTexture(key + "/cloth", tintImage(loadTexture("minecraft:entity/banner/base"), dyeColor)));
        textures.put("pole", cacheGeneratedTexture(key + "/pole", createSolidTexture(0x8B6B3F)));

        List<ModelQuad> quads = new ArrayList<>();
        // Scales the part by 2/3 and flips y and z around (8,8,8), fitting the banner's
        // 40-unit-tall cloth into the 16-unit model space.
        PartTransform transform = new PartTransform(8.0F, 8.0F, 8.0F, 0.0F, 0.0F, 0.0F, 2.0F / 3.0F, -2.0F / 3.0F, -2.0F / 3.0F);
        String clothTexture = textures.get("cloth");
        String poleTexture = textures.get("pole");
        // The cloth is unshaded while the pole and crossbar are shaded, so the cloth keeps its dye
        // color at full brightness from every angle.
        addVanillaBox(quads, -10.0F, -32.0F, -2.0F, 20.0F, 40.0F, 1.0F, 0, 0, clothTexture, 64.0F, 64.0F, transform, false);
        addVanillaBox(quads, -1.0F, -30.0F, -1.0F, 2.0F, 42.0F, 2.0F, 44, 0, poleTexture, 64.0F, 64.0F, transform, true);
        addVanillaBox(quads, -10.0F, -32.0F, -1.0F, 20.0F, 2.0F, 2.0F, 0, 42, poleTexture, 64.0F, 64.0F, transform, true);

        DisplayTransform display = new DisplayTransform(
                new Vector3f(30.0F, 20.0F, 0.0F),
                new Vector3f(0.0F, -3.25F, 0.0F),
                new Vector3f(0.5325F, 0.5325F, 0.5325F)
        );
        ResolvedModel model = createSpecialModel(key, base, List.of(), textures, display, "front");
        BaseGeometry geometry = new BaseGeometry(List.copyOf(quads), model.display(), "front".equalsIgnoreCase(model.guiLight()));
        return new ResolvedSpecialModel(model, geometry, List.of());
    }

    /**
     * Builds a decorated pot from a base texture resampled to 32x32 and a side texture resampled
     * to 16x16. Two boxes form the neck, and single-face planes form the top, the bottom and four
     * sides. Plane quads are unshaded.
     */
    private ResolvedSpecialModel buildDecoratedPotSpecialModel(String base) {
        String key = "generated:special/decorated_pot";
        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        textures.put("base", cacheGeneratedTexture(key + "/base", cropTexture("minecraft:entity/decorated_pot/decorated_pot_base", 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 32, 32)));
        textures.put("side", cacheGeneratedTexture(key + "/side", cropTexture("minecraft:entity/decorated_pot/decorated_pot_side", 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 16, 16)));

        List<ModelQuad> quads = new ArrayList<>();
        PartTransform transform = PartTransform.IDENTITY;
        String potBaseTexture = textures.get("base");
        String potSideTexture = textures.get("side");
        addVanillaBox(quads, 4.0F, 17.0F, 4.0F, 8.0F, 3.0F, 8.0F, 0, 0, potBaseTexture, 32.0F, 32.0F, new PartTransform(0.0F, 37.0F, 16.0F, 180.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F), true);
        addVanillaBox(quads, 5.0F, 20.0F, 5.0F, 6.0F, 1.0F, 6.0F, 0, 5, potBaseTexture, 32.0F, 32.0F, new PartTransform(0.0F, 37.0F, 16.0F, 180.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F), true);
        addVanillaPlane(quads, 0.0F, 0.0F, 0.0F, 14.0F, 0.0F, 14.0F, Direction.UP, -14, 13, potBaseTexture, 32.0F, 32.0F, new PartTransform(1.0F, 16.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F));
        addVanillaPlane(quads, 0.0F, 0.0F, 0.0F, 14.0F, 0.0F, 14.0F, Direction.DOWN, -14, 13, potBaseTexture, 32.0F, 32.0F, new PartTransform(1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F));
        // All four side planes use the same 14x16 north-facing plane and place it with different
        // transforms (a Y rotation of 0, -90 or 90 degrees, or an X flip), so one side texture
        // wraps all four walls.
        addVanillaPlane(quads, 0.0F, 0.0F, 0.0F, 14.0F, 16.0F, 0.0F, Direction.NORTH, 1, 0, potSideTexture, 16.0F, 16.0F, new PartTransform(15.0F, 16.0F, 1.0F, 0.0F, 0.0F, 180.0F, 1.0F, 1.0F, 1.0F));
        addVanillaPlane(quads, 0.0F, 0.0F, 0.0F, 14.0F, 16.0F, 0.0F, Direction.NORTH, 1, 0, potSideTexture, 16.0F, 16.0F, new PartTransform(1.0F, 16.0F, 1.0F, 0.0F, -90.0F, 180.0F, 1.0F, 1.0F, 1.0F));
        addVanillaPlane(quads, 0.0F, 0.0F, 0.0F, 14.0F, 16.0F, 0.0F, Direction.NORTH, 1, 0, potSideTexture, 16.0F, 16.0F, new PartTransform(15.0F, 16.0F, 15.0F, 0.0F, 90.0F, 180.0F, 1.0F, 1.0F, 1.0F));
        addVanillaPlane(quads, 0.0F, 0.0F, 0.0F, 14.0F, 16.0F, 0.0F, Direction.NORTH, 1, 0, potSideTexture, 16.0F, 16.0F, new PartTransform(1.0F, 16.0F, 15.0F, 180.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F));

        DisplayTransform display = new DisplayTransform(
                new Vector3f(30.0F, 45.0F, 0.0F),
                new Vector3f(0.0F, 0.0F, 0.0F),
                new Vector3f(0.6F, 0.6F, 0.6F)
        );
        ResolvedModel model = createSpecialModel(key, base, List.of(), textures, display, "front");
        BaseGeometry geometry = new BaseGeometry(List.copyOf(quads), model.display(), "front".equalsIgnoreCase(model.guiLight()));
        return new ResolvedSpecialModel(model, geometry, List.of());
    }

    /**
     * Builds a shield from a 12x22x1 plate on the plain shield texture and a handle box with a
     * solid color. The cache key comes from the base model path, so different shield bases get
     * separate generated textures.
     */
    private ResolvedSpecialModel buildShieldSpecialModel(String base, MinecraftRenderItem item) {
        String key = "generated:special/shield/" + path(base);
        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        textures.put("plate", cacheGeneratedTexture(key + "/plate", cropTexture("minecraft:entity/shield_base_nopattern", 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 64, 64)));
        textures.put("handle", cacheGeneratedTexture(key + "/handle", createSolidTexture(0x6F5336)));

        List<ModelQuad> quads = new ArrayList<>();
        PartTransform transform = new PartTransform(8.0F, 8.0F, 8.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, -1.0F);
        String shieldPlateTexture = textures.get("plate");
        String shieldHandleTexture = textures.get("handle");
        addVanillaBox(quads, -6.0F, -11.0F, -2.0F, 12.0F, 22.0F, 1.0F, 0, 0, shieldPlateTexture, 64.0F, 64.0F, transform, true);
        addVanillaBox(quads, -1.0F, -3.0F, -1.0F, 2.0F, 6.0F, 6.0F, 26, 0, shieldHandleTexture, 64.0F, 64.0F, transform, true);

        DisplayTransform display = new DisplayTransform(
                new Vector3f(15.0F, -25.0F, -5.0F),
                new Vector3f(2.0F, 3.0F, 0.0F),
                new Vector3f(0.65F, 0.65F, 0.65F)
        );
        ResolvedModel model = createSpecialModel(key, base, List.of(), textures, display, "front");
        BaseGeometry geometry = new BaseGeometry(List.copyOf(quads), model.display(), "front".equalsIgnoreCase(model.guiLight()));
        return new ResolvedSpecialModel(model, geometry, List.of());
    }

    /**
     * Builds a mob or player head. The kind comes from the kind, texture or type argument, and a
     * blank kind uses the special type itself as the key. Dragon heads use a 256x256 atlas and
     * several boxes, piglin heads add snout, tusk and ear boxes, and every other kind is one 8x8x8
     * cube on a 64x64 atlas.
     */
    private ResolvedSpecialModel buildHeadSpecialModel(String base, Map<String, Object> arguments, String type) {
        String kind = firstString(arguments, "kind", "texture", "type");
        // For player_head the texture is always the wide player skin, whatever the kind argument
        // says.
        String textureLocation = resolveHeadTexture(type, kind);
        String normalizedKind = kind == null || kind.isBlank() ? type : normalizePropertyName(kind);
        String key = "generated:special/head/" + normalizedKind;

        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        textures.put("head", cacheGeneratedTexture(key + "/atlas", cropTexture(textureLocation, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "dragon".equals(normalizedKind) ? 256 : 64, "dragon".equals(normalizedKind) ? 256 : 64)));
        String headTexture = textures.get("head");
        List<ModelQuad> quads = new ArrayList<>();
        if ("dragon".equals(normalizedKind)) {
            // The dragon pose composes the skull placement with a move down of 5.99 and a 0.75
            // scale, so the larger dragon parts fit the icon.
            PartTransform transform = new PartTransform(8.0F, 0.0F, 8.0F, 0.0F, 180.0F, 0.0F, -1.0F, -1.0F, 1.0F)
                    .compose(new PartTransform(0.0F, -5.99F, 0.0F, 0.0F, 0.0F, 0.0F, 0.75F, 0.75F, 0.75F));
            addVanillaBox(quads, -6.0F, -1.0F, -24.0F, 12.0F, 5.0F, 16.0F, 176, 44, headTexture, 256.0F, 256.0F, transform, true);
            addVanillaBox(quads, -8.0F, -8.0F, -10.0F, 16.0F, 16.0F, 16.0F, 112, 30, headTexture, 256.0F, 256.0F, transform, true);
            addVanillaBox(quads, -5.0F, -12.0F, -4.0F, 2.0F, 4.0F, 6.0F, 0, 0, headTexture, 256.0F, 256.0F, transform, true);
            addVanillaBox(quads, 3.0F, -12.0F, -4.0F, 2.0F, 4.0F, 6.0F, 0, 0, headTexture, 256.0F, 256.0F, transform, true);
            addVanillaBox(quads, -5.0F, -3.0F, -22.0F, 2.0F, 2.0F, 4.0F, 112, 0, headTexture, 256.0F, 256.0F, transform, true);
            addVanillaBox(quads, 3.0F, -3.0F, -22.0F, 2.0F, 2.0F, 4.0F, 112, 0, headTexture, 256.0F, 256.0F, transform, true);
            addVanillaBox(quads, -6.0F, 0.0F, -16.0F, 12.0F, 4.0F, 16.0F, 176, 65, headTexture, 256.0F, 256.0F, new PartTransform(8.0F, 0.0F, 8.0F, 0.0F, 180.0F, 0.0F, -1.0F, -1.0F, 1.0F).compose(new PartTransform(0.0F, 4.0F, -8.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F)).compose(new PartTransform(0.0F, -5.99F, 0.0F, 0.0F, 0.0F, 0.0F, 0.75F, 0.75F, 0.75F)), true);
            DisplayTransform display = new DisplayTransform(new Vector3f(30.0F, 45.0F, 0.0F), new Vector3f(-2.0F, 2.0F, 0.0F), new Vector3f(0.6F, 0.6F, 0.6F));
            ResolvedModel model = createSpecialModel(key, base, List.of(), textures, display, "front");
            BaseGeometry geometry = new BaseGeometry(List.copyOf(quads), model.display(), "front".equalsIgnoreCase(model.guiLight()));
            return new ResolvedSpecialModel(model, geometry, List.of());
        }

        // Moves to (8,0,8), turns 180 degrees about Y and mirrors x and y. A skull corner at
        // (-4,-8,-4) becomes (4,8,-4), then (-4,8,4), then (4,8,12).
        PartTransform skullTransform = new PartTransform(8.0F, 0.0F, 8.0F, 0.0F, 180.0F, 0.0F, -1.0F, -1.0F, 1.0F);
        if ("piglin".equals(normalizedKind)) {
            addVanillaBox(quads, -5.0F, -8.0F, -4.0F, 10.0F, 8.0F, 8.0F, 0, 0, headTexture, 64.0F, 64.0F, skullTransform, true);
            addVanillaBox(quads, -2.0F, -4.0F, -5.0F, 4.0F, 4.0F, 1.0F, 31, 1, headTexture, 64.0F, 64.0F, skullTransform, true);
            addVanillaBox(quads, 2.0F, -2.0F, -5.0F, 1.0F, 2.0F, 1.0F, 2, 4, headTexture, 64.0F, 64.0F, skullTransform, true);
            addVanillaBox(quads, -3.0F, -2.0F, -5.0F, 1.0F, 2.0F, 1.0F, 2, 0, headTexture, 64.0F, 64.0F, skullTransform, true);
            // The two piglin ears each compose a side offset of 4.5 and a Z tilt of about 40
            // degrees, mirrored between the two.
            addVanillaBox(quads, 0.0F, 0.0F, -2.0F, 1.0F, 5.0F, 4.0F, 51, 6, headTexture, 64.0F, 64.0F, skullTransform.compose(new PartTransform(4.5F, -6.0F, 0.0F, 0.0F, 0.0F, -40.107F, 1.0F, 1.0F, 1.0F)), true);
            addVanillaBox(quads, -1.0F, 0.0F, -2.0F, 1.0F, 5.0F, 4.0F, 39, 6, headTexture, 64.0F, 64.0F, skullTransform.compose(new PartTransform(-4.5F, -6.0F, 0.0F, 0.0F, 0.0F, 40.107F, 1.0F, 1.0F, 1.0F)), true);
        } else {
            addVanillaBox(quads, -4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0, 0, headTexture, 64.0F, 64.0F, skullTransform, true);
        }

        ResolvedModel model = createSpecialModel(key, base, List.of(), textures);
        BaseGeometry geometry = new BaseGeometry(List.copyOf(quads), model.display(), "front".equalsIgnoreCase(model.guiLight()));
        return new ResolvedSpecialModel(model, geometry, List.of());
    }

    /**
     * Variant without overrides: display and lighting come from the base model, or FALLBACK_GUI
     * and "front" when the base does not resolve.
     */
    private ResolvedModel createSpecialModel(String key, String base, List<ModelElement> elements, Map<String, String> textures) {
        return createSpecialModel(key, base, elements, textures, null, null);
    }

    /**
     * Creates the ResolvedModel record that carries a special model's generated textures. Each
     * explicit override takes priority over the base model's value, which in turn beats the
     * defaults.
     */
    private ResolvedModel createSpecialModel(String key, String base, List<ModelElement> elements, Map<String, String> textures, DisplayTransform displayOverride, String guiLightOverride) {
        ResolvedModel baseModel = resolveModel(base);
        DisplayTransform display = displayOverride != null
                ? displayOverride
                : baseModel != null
                ? baseModel.display()
                : FALLBACK_GUI;
        String guiLight = guiLightOverride != null
                ? guiLightOverride
                : baseModel != null
                ? baseModel.guiLight()
                : "front";
        // The namespace is fixed to "minecraft" and the key serves as the location. No caller
        // passes elements, so the geometry always comes from the quads the builders make
        // themselves.
        return new ResolvedModel(key, "minecraft", Map.copyOf(textures), List.copyOf(elements), List.of(), display, guiLight);
    }

    /**
     * Shorthand for a shaded box with no part transform.
     */
    private void addVanillaBox(List<ModelQuad> quads, float x, float y, float z, float dx, float dy, float dz, int textureU, int textureV, String texture, float atlasWidth, float atlasHeight) {
        addVanillaBox(quads, x, y, z, dx, dy, dz, textureU, textureV, texture, atlasWidth, atlasHeight, PartTransform.IDENTITY, true);
    }

    /**
     * A box starts at (x,y,z) with size (dx,dy,dz) in entity units. Its six faces come from the
     * standard box unwrap in the atlas, starting at pixel (textureU, textureV).
     */
    private void addVanillaBox(List<ModelQuad> quads, float x, float y, float z, float dx, float dy, float dz, int textureU, int textureV, String texture, float atlasWidth, float atlasHeight, PartTransform transform, boolean shade) {
        addVanillaNamedBox(quads, x, y, z, dx, dy, dz, vanillaFaceMap(textureU, textureV, dx, dy, dz), texture, atlasWidth, atlasHeight, transform, shade);
    }

    /**
     * Adds one face of a box as its own quad, unshaded, with its UV rectangle starting at the
     * given atlas pixel, for parts that are flat planes and not closed boxes.
     */
    private void addVanillaPlane(List<ModelQuad> quads, float x, float y, float z, float dx, float dy, float dz, Direction direction, int textureU, int textureV, String texture, float atlasWidth, float atlasHeight, PartTransform transform) {
        addVanillaNamedBox(quads, x, y, z, dx, dy, dz, Map.of(direction, new FaceUv(textureU, textureV)), texture, atlasWidth, atlasHeight, transform, false);
    }

    /**
     * Transforms the eight corners once and then builds one quad per face in faceMap. Faces get a
     * tint index of null, so special models are never tinted.
     */
    private void addVanillaNamedBox(List<ModelQuad> quads, float x, float y, float z, float dx, float dy, float dz, Map<Direction, FaceUv> faceMap, String texture, float atlasWidth, float atlasHeight, PartTransform transform, boolean shade) {
        Vector3f[] corners = vanillaBoxCorners(x, y, z, dx, dy, dz, transform);
        for (Map.Entry<Direction, FaceUv> entry : faceMap.entrySet()) {
            Direction direction = entry.getKey();
            ModelVertex[] vertices = vanillaFaceVertices(direction, corners, entry.getValue(), dx, dy, dz, atlasWidth, atlasHeight);
            // The normal is recomputed from the transformed vertices, because part transforms can
            // rotate or mirror a face and make its axis normal wrong.
            quads.add(new ModelQuad(texture, quadNormal(vertices, direction.normal()), shade, null, vertices));
        }
    }

    /**
     * Corners 0-3 lie on the z face and 4-7 on the z+dz face, each in the order (x,y), (x+dx,y),
     * (x+dx,y+dy), (x,y+dy). vanillaFaceVertices picks faces from these indexes.
     */
    private Vector3f[] vanillaBoxCorners(float x, float y, float z, float dx, float dy, float dz, PartTransform transform) {
        Vector3f[] corners = {
                new Vector3f(x, y, z),
                new Vector3f(x + dx, y, z),
                new Vector3f(x + dx, y + dy, z),
                new Vector3f(x, y + dy, z),
                new Vector3f(x, y, z + dz),
                new Vector3f(x + dx, y, z + dz),
                new Vector3f(x + dx, y + dy, z + dz),
                new Vector3f(x, y + dy, z + dz),
        };
        Matrix4f matrix = transform.toMatrix();
        for (int i = 0; i < corners.length; i++) {
            // transformPosition changes the vector in place and returns it, so the assignment
            // stores the same object, now moved.
            corners[i] = matrix.transformPosition(corners[i]);
        }
        return corners;
    }

    /**
     * Each direction lists four of the eight transformed corners, in the winding that matches the
     * UV order from vanillaFaceVertexUvs.
     */
    private ModelVertex[] vanillaFaceVertices(Direction direction, Vector3f[] corners, FaceUv faceUv, float dx, float dy, float dz, float atlasWidth, float atlasHeight) {
        int[] cornerOrder = switch (direction) {
            case DOWN -> new int[] {5, 4, 0, 1};
            case UP -> new int[] {2, 3, 7, 6};
            case NORTH -> new int[] {1, 0, 3, 2};
            case SOUTH -> new int[] {4, 5, 6, 7};
            case WEST -> new int[] {0, 4, 7, 3};
            case EAST -> new int[] {5, 1, 2, 6};
        };
        float[][] uvs = vanillaFaceVertexUvs(faceUv.u(), faceUv.v(), dx, dy, dz, direction, atlasWidth, atlasHeight);
        ModelVertex[] vertices = new ModelVertex[4];
        for (int i = 0; i < 4; i++) {
            Vector3f position = corners[cornerOrder[i]];
            float[] uv = uvs[i];
            vertices[i] = new ModelVertex(position.x, position.y, position.z, uv[0], uv[1]);
        }
        return vertices;
    }

    /**
     * Converts a face's atlas rectangle into 0..16 texture units. With a 64-wide atlas, u=0 and
     * width 14, u0 is 0 and u1 is 14/64*16 = 3.5. Up faces use the opposite corner order, which
     * flips them in both u and v.
     */
    private float[][] vanillaFaceVertexUvs(int textureU, int textureV, float dx, float dy, float dz, Direction direction, float atlasWidth, float atlasHeight) {
        float width = switch (direction) {
            case DOWN, UP, NORTH, SOUTH -> dx;
            case WEST, EAST -> dz;
        };
        float height = switch (direction) {
            case DOWN, UP -> dz;
            case NORTH, SOUTH, WEST, EAST -> dy;
        };
        float u0 = textureU / atlasWidth * ITEM_SIZE;
        float v0 = textureV / atlasHeight * ITEM_SIZE;
        float u1 = (textureU + width) / atlasWidth * ITEM_SIZE;
        float v1 = (textureV + height) / atlasHeight * ITEM_SIZE;
        if (direction == Direction.UP) {
            return new float[][] {
                    {u1, v1},
                    {u0, v1},
                    {u0, v0},
                    {u1, v0}
            };
        }
        return new float[][] {
                {u1, v0},
                {u0, v0},
                {u0, v1},
                {u1, v1}
        };
    }

    /**
     * Cross product of the first two edges gives the facing of the transformed quad. A degenerate
     * quad with a squared length of 1e-6 or less keeps the face's axis normal.
     */
    private Vector3f quadNormal(ModelVertex[] vertices, Vector3f fallback) {
        Vector3f first = new Vector3f(
                vertices[1].x() - vertices[0].x(),
                vertices[1].y() - vertices[0].y(),
                vertices[1].z() - vertices[0].z()
        );
        Vector3f second = new Vector3f(
                vertices[2].x() - vertices[1].x(),
                vertices[2].y() - vertices[1].y(),
                vertices[2].z() - vertices[1].z()
        );
        Vector3f normal = first.cross(second);
        if (normal.lengthSquared() <= 1.0e-6F) {
            return fallback;
        }
        return normal.normalize();
    }

    /**
     * Lays out the standard box unwrap from the rounded sizes. For origin (0,0) and a 14x10x14
     * box: down (14,0), up (28,0), west (0,14), north (14,14), east (28,14), south (42,14).
     */
    private Map<Direction, FaceUv> vanillaFaceMap(int textureU, int textureV, float dx, float dy, float dz) {
        int ix = Math.round(dx);
        int iy = Math.round(dy);
        int iz = Math.round(dz);
        LinkedHashMap<Direction, FaceUv> map = new LinkedHashMap<>();
        map.put(Direction.DOWN, new FaceUv(textureU + iz, textureV));
        map.put(Direction.UP, new FaceUv(textureU + iz + ix, textureV));
        map.put(Direction.WEST, new FaceUv(textureU, textureV + iz));
        map.put(Direction.NORTH, new FaceUv(textureU + iz, textureV + iz));
        map.put(Direction.EAST, new FaceUv(textureU + iz + ix, textureV + iz));
        map.put(Direction.SOUTH, new FaceUv(textureU + iz + ix + iz, textureV + iz));
        return map;
    }

    private Map<Direction, FaceUv> uniformFaceMap(int textureU, int textureV) {
        EnumMap<Direction, FaceUv> map = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            map.put(direction, new FaceUv(textureU, textureV));
        }
        return map;
    }

    /**
     * Rotation axis for element rotations. A JSON axis name that is not x, y or z makes
     * Axis.valueOf throw, which sends the draw to the fallback sprite.
     */
    private enum Axis { X, Y, Z }

    /**
     * The six cube faces with their outward unit normals. The constant names match the face keys
     * of model JSON, ignoring case.
     */
    private enum Direction {
        DOWN(new Vector3f(0.0F, -1.0F, 0.0F)),
        UP(new Vector3f(0.0F, 1.0F, 0.0F)),
        NORTH(new Vector3f(0.0F, 0.0F, -1.0F)),
        SOUTH(new Vector3f(0.0F, 0.0F, 1.0F)),
        WEST(new Vector3f(-1.0F, 0.0F, 0.0F)),
        EAST(new Vector3f(1.0F, 0.0F, 0.0F));

        private final Vector3f normal;

        Direction(Vector3f normal) {
            this.normal = normal;
        }

        /**
         * Returns a copy because callers rotate and normalize the result in place.
         */
        public Vector3f normal() {
            return new Vector3f(this.normal);
        }

        /**
         * Case-insensitive match. Returns null for unknown face names, and parseElements skips
         * those faces.
         */
        public static Direction byName(String name) {
            for (Direction direction : values()) {
                if (direction.name().equalsIgnoreCase(name)) {
                    return direction;
                }
            }
            return null;
        }
    }

    /**
     * The gui display pose: rotation in degrees, translation in model units, scale per axis. The
     * compact constructor copies every vector so a caller changing its own vectors later cannot
     * alter cached transforms.
     */
    private record DisplayTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        private DisplayTransform {
            rotation = new Vector3f(rotation);
            translation = new Vector3f(translation);
            scale = new Vector3f(scale);
        }
    }

    /**
     * Top-left atlas pixel of one face's UV rectangle.
     */
    private record FaceUv(int u, int v) {
    }

    /**
     * An affine placement for box parts. A point is scaled first, then rotated about X, Y and Z in
     * that order, then translated.
     */
    private static final class PartTransform {
        private static final PartTransform IDENTITY = new PartTransform(new Matrix4f().identity());

        private final Matrix4f matrix;

        private PartTransform(float x, float y, float z, float xRot, float yRot, float zRot, float scaleX, float scaleY, float scaleZ) {
            this.matrix = new Matrix4f()
                    .identity()
                    .translate(x, y, z)
                    .rotateZ((float) Math.toRadians(zRot))
                    .rotateY((float) Math.toRadians(yRot))
                    .rotateX((float) Math.toRadians(xRot))
                    .scale(scaleX, scaleY, scaleZ);
        }

        /**
         * Copies the matrix so later changes to the caller's matrix do not leak in.
         */
        private PartTransform(Matrix4f matrix) {
            this.matrix = new Matrix4f(matrix);
        }

        /**
         * Returns a copy because callers transform positions with it and must not be able to
         * change this part's matrix.
         */
        private Matrix4f toMatrix() {
            return new Matrix4f(this.matrix);
        }

        /**
         * Result is this * other, so other's transform is applied to points first and this one
         * after. headTransform.compose(leg) therefore places the leg inside the head part's space.
         */
        private PartTransform compose(PartTransform other) {
            return new PartTransform(new Matrix4f(this.matrix).mul(other.matrix));
        }
    }

    /**
     * One model JSON as parsed, before parent merging. Texture values may still be "#name"
     * references, and parent is a normalized location or null.
     */
    private record ModelDefinition(
            String location,
            String namespace,
            String parent,
            Map<String, String> textures,
            List<ModelElement> elements,
            List<ModelOverride> overrides,
            DisplayTransform display,
            String guiLight
    ) {
    }

    /**
     * A model with its parent chain merged: textures combined, elements inherited when empty,
     * overrides appended, display and lighting inherited.
     */
    private record ResolvedModel(
            String location,
            String namespace,
            Map<String, String> textures,
            List<ModelElement> elements,
            List<ModelOverride> overrides,
            DisplayTransform display,
            String guiLight
    ) {
    }

    /**
     * A cuboid from from to to in 0..16 model units, with an optional single-axis rotation and
     * per-face textures.
     */
    private record ModelElement(
            Vector3f from,
            Vector3f to,
            ElementRotation rotation,
            boolean shade,
            Map<Direction, ModelFace> faces
    ) {
    }

    private record ElementRotation(
            Vector3f origin,
            Axis axis,
            float angle,
            boolean rescale
    ) {
    }

    /**
     * uv is null when the face leaves it out and the uv is derived from bounds. tintIndex is null
     * when the face is untinted, negative JSON values included.
     */
    private record ModelFace(
            String texture,
            float[] uv,
            int rotation,
            Integer tintIndex
    ) {
    }

    /**
     * Position in model units and UV in 0..16 texture units. Both are divided or re-centered only
     * at projection time.
     */
    private record ModelVertex(float x, float y, float z, float u, float v) {
    }

    /**
     * Always four vertices. A null tintIndex makes resolveTintColor return opaque white.
     */
    private record ModelQuad(
            String texture,
            Vector3f normal,
            boolean shade,
            Integer tintIndex,
            ModelVertex[] vertices
    ) {
    }

    /**
     * Matches only when every predicate value of the item is at least the listed value.
     */
    private record ModelOverride(
            Map<String, Double> predicates,
            String model
    ) {
    }

    private record ItemDefinition(
            String itemId,
            String namespace,
            ItemNode root
    ) {
    }

    /**
     * Sealed so resolveItemNode's instanceof chain covers each node kind the parser can produce.
     */
    private sealed interface ItemNode permits ModelItemNode, CompositeItemNode, ConditionItemNode, SelectItemNode, RangeDispatchItemNode, SpecialItemNode {
    }

    private record ModelItemNode(String model, List<TintSource> tints) implements ItemNode {
    }

    private record CompositeItemNode(List<ItemNode> models) implements ItemNode {
    }

    private record ConditionItemNode(String property, ItemNode onTrue, ItemNode onFalse) implements ItemNode {
    }

    private record SelectItemNode(String property, List<SelectCase> cases, ItemNode fallback) implements ItemNode {
    }

    private record SelectCase(List<String> values, ItemNode model) {
        /**
         * Case-insensitive match against any listed value. A null value, from an unknown property
         * or an absent tag key, matches no case.
         */
        private boolean matches(String value) {
            if (value == null) {
                return false;
            }
            for (String candidate : values) {
                if (candidate.equalsIgnoreCase(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * scale multiplies the property value before thresholds are compared. Entries are sorted
     * ascending, which resolveItemNode's early break depends on.
     */
    private record RangeDispatchItemNode(String property, double scale, List<RangeEntry> entries, ItemNode fallback) implements ItemNode {
    }

    private record RangeEntry(double threshold, ItemNode model) {
    }

    /**
     * arguments is the whole nested "model" object as a plain map, including its "type" key.
     * Numbers in it are Doubles.
     */
    private record SpecialItemNode(String base, String specialType, Map<String, Object> arguments) implements ItemNode {
    }

    /**
     * A tint provider from a model node's "tints" array. Its position in that array is the tint
     * index that faces refer to.
     */
    private record TintSource(String type, Map<String, Object> arguments) {
    }

    private record ResolvedSpecialModel(ResolvedModel model, BaseGeometry geometry, List<TintSource> tintSources) {
    }

    private record ResolvedItemModel(List<ResolvedItemLayer> layers) {
    }

    /**
     * geometry is set only for special models. For every other layer it is null and built from
     * model.
     */
    private record ResolvedItemLayer(ResolvedModel model, BaseGeometry geometry, List<TintSource> tintSources) {
    }

    private record BaseGeometry(
            List<ModelQuad> quads,
            DisplayTransform display,
            boolean frontLit
    ) {
    }

    /**
     * frontLit switches computeBrightness to front lighting for every quad of the item.
     */
    private record PreparedGeometry(
            List<PreparedQuad> quads,
            DisplayTransform display,
            boolean frontLit
    ) {
    }

    private record PreparedQuad(
            ModelQuad quad,
            List<TintSource> tintSources
    ) {
    }

    /**
     * One flat sprite and its ARGB tint for the flat drawing path.
     */
    private record FlatSpriteLayer(BufferedImage image, int color) {
    }

    /**
     * Screen position, accumulated depth in z, and UV already in the 0..1 range.
     */
    private record ProjectedVertex(float x, float y, float z, float u, float v) {
    }

    /**
     * depth is the vertex depth sum divided by four and is the sort key in renderGeometry.
     */
    private record ProjectedQuad(
            BufferedImage texture,
            ProjectedVertex[] vertices,
            float brightness,
            int tintColor,
            float depth,
            boolean glint
    ) {
    }

    /**
     * Reads one object of a given class into a MinecraftRenderItem, or returns null when that
     * object has no usable id.
     */
    @FunctionalInterface
    private interface ItemAccessor {
        MinecraftRenderItem read(Object target);
    }

    /**
     * Reads one member by reflection. Exceptions are swallowed by readMember.
     */
    @FunctionalInterface
    private interface MemberReader {
        Object read(Object target) throws Exception;
    }

    /**
     * Frames are cut from a vertical strip and frameTimes are in milliseconds. The compact
     * constructor copies both and forces totalDuration to at least 1, so the modulo in
     * currentFrame cannot divide by zero.
     */
    private record AnimatedTexture(List<BufferedImage> frames, int[] frameTimes, int totalDuration) {
        private AnimatedTexture {
            frames = List.copyOf(frames);
            frameTimes = frameTimes.clone();
            totalDuration = Math.max(1, totalDuration);
        }

        private BufferedImage currentFrame() {
            // Uses the wall clock, so every icon using the same texture shows the same frame at
            // the same moment. With frame times 100 and 200, a tick of 250 passes 100 and stops
            // within 300, giving frame 1.
            long tick = Math.floorMod(System.currentTimeMillis(), totalDuration);
            int elapsed = 0;
            for (int i = 0; i < frames.size(); i++) {
                // Frames without a time entry count as 50 ms, and zero or negative times count as
                // 1.
                elapsed += i < frameTimes.length ? Math.max(1, frameTimes[i]) : 50;
                if (tick < elapsed) {
                    return frames.get(i);
                }
            }
            // Reached only if the summed frame times fall short of totalDuration, in which case
            // the last frame covers the rest.
            return frames.getLast();
        }
    }

    /**
     * Registers a generated image under a key and returns the key, so it can be used as a texture
     * location. A null image stores the missing texture. putIfAbsent keeps the first image stored
     * under a key until the next revision clears the cache.
     */
    private String cacheGeneratedTexture(String key, BufferedImage image) {
        BufferedImage safeImage = image != null ? image : MISSING_TEXTURE;
        textureImageCache.putIfAbsent(key, safeImage);
        return key;
    }

    /**
     * Resamples a region of a texture to outWidth x outHeight by nearest neighbour.
     * Integer.MAX_VALUE for width or height means the full source size. Resampling a 128x128
     * source to 64 wide reads source x 20 for target x 10.
     */
    private BufferedImage cropTexture(String location, int x, int y, int width, int height, int outWidth, int outHeight) {
        BufferedImage source = loadTexture(location);
        // A missing source returns the shared 16x16 missing texture itself, not a resized copy, so
        // the result may not have the requested size.
        if (source == null || source == MISSING_TEXTURE) {
            return MISSING_TEXTURE;
        }
        int actualWidth = width == Integer.MAX_VALUE ? source.getWidth() : Math.max(1, Math.min(width, source.getWidth() - Math.max(0, x)));
        int actualHeight = height == Integer.MAX_VALUE ? source.getHeight() : Math.max(1, Math.min(height, source.getHeight() - Math.max(0, y)));
        // The start point is clamped into the image, so out-of-range offsets read from the nearest
        // edge instead of throwing.
        int startX = Math.max(0, Math.min(x, Math.max(0, source.getWidth() - 1)));
        int startY = Math.max(0, Math.min(y, Math.max(0, source.getHeight() - 1)));
        BufferedImage out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
        for (int targetY = 0; targetY < outHeight; targetY++) {
            int sourceY = startY + Math.min(actualHeight - 1, (targetY * actualHeight) / Math.max(1, outHeight));
            for (int targetX = 0; targetX < outWidth; targetX++) {
                int sourceX = startX + Math.min(actualWidth - 1, (targetX * actualWidth) / Math.max(1, outWidth));
                out.setRGB(targetX, targetY, source.getRGB(sourceX, sourceY));
            }
        }
        return out;
    }

    /**
     * Multiplies each RGB channel by the tint's channel fraction and keeps alpha. A red of 200
     * under tint red 0x80 (128/255 ≈ 0.502) becomes 100.
     */
    private BufferedImage tintImage(BufferedImage image, int color) {
        if (image == null) {
            return null;
        }
        BufferedImage tinted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        float tintRed = ((color >> 16) & 0xFF) / 255.0F;
        float tintGreen = ((color >> 8) & 0xFF) / 255.0F;
        float tintBlue = (color & 0xFF) / 255.0F;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getRGB(x, y);
                int alpha = (pixel >> 24) & 0xFF;
                int red = Math.min(255, Math.round(((pixel >> 16) & 0xFF) * tintRed));
                int green = Math.min(255, Math.round(((pixel >> 8) & 0xFF) * tintGreen));
                int blue = Math.min(255, Math.round((pixel & 0xFF) * tintBlue));
                tinted.setRGB(x, y, (alpha << 24) | (red << 16) | (green << 8) | blue);
            }
        }
        return tinted;
    }

    /**
     * A 16x16 opaque image of one color. The high byte of color is ignored.
     */
    private BufferedImage createSolidTexture(int color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        int argb = 0xFF000000 | (color & 0xFFFFFF);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    private Map<String, String> createHeadTextures(String key, String textureLocation, boolean fullTextureFallback) {
        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        if (fullTextureFallback) {
            String face = cacheGeneratedTexture(key + "/face", cropTexture(textureLocation, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 16, 16));
            textures.put("front", face);
            textures.put("back", face);
            textures.put("left", face);
            textures.put("right", face);
            textures.put("top", face);
            textures.put("bottom", face);
            return Map.copyOf(textures);
        }

        textures.put("right", cacheGeneratedTexture(key + "/right", cropTexture(textureLocation, 0, 8, 8, 8, 16, 16)));
        textures.put("left", cacheGeneratedTexture(key + "/left", cropTexture(textureLocation, 16, 8, 8, 8, 16, 16)));
        textures.put("top", cacheGeneratedTexture(key + "/top", cropTexture(textureLocation, 8, 0, 8, 8, 16, 16)));
        textures.put("bottom", cacheGeneratedTexture(key + "/bottom", cropTexture(textureLocation, 16, 0, 8, 8, 16, 16)));
        textures.put("front", cacheGeneratedTexture(key + "/front", cropTexture(textureLocation, 8, 8, 8, 8, 16, 16)));
        textures.put("back", cacheGeneratedTexture(key + "/back", cropTexture(textureLocation, 24, 8, 8, 8, 16, 16)));
        return Map.copyOf(textures);
    }

    /**
     * Maps a head kind to its entity texture location. A null kind means skeleton, and any kind
     * not listed uses the wide player texture.
     */
    private String resolveHeadTexture(String type, String kind) {
        if ("player_head".equals(type)) {
            return "minecraft:entity/player/wide/steve";
        }
        String normalizedKind = kind == null ? "skeleton" : normalizePropertyName(kind);
        return switch (normalizedKind) {
            case "skeleton" -> "minecraft:entity/skeleton/skeleton";
            case "wither_skeleton" -> "minecraft:entity/skeleton/wither_skeleton";
            case "zombie" -> "minecraft:entity/zombie/zombie";
            case "creeper" -> "minecraft:entity/creeper/creeper";
            case "piglin" -> "minecraft:entity/piglin/piglin";
            case "dragon" -> "minecraft:entity/enderdragon/dragon";
            default -> "minecraft:entity/player/wide/steve";
        };
    }

    /**
     * using_item counts as true when either the pulling or the using predicate is above zero. Two
     * properties are always false, and any other property is read as a numeric predicate and is
     * true when above zero.
     */
    private boolean evaluateCondition(String property, MinecraftRenderItem item) {
        String normalized = normalizePropertyName(property);
        return switch (normalized) {
            case "using_item" -> resolvePredicateValue(item, "pulling") > 0 || resolvePredicateValue(item, "using") > 0;
            case "has_selected_item" -> false;
            case "lodestone_tracker" -> false;
            default -> resolvePredicateValue(item, normalized) > 0;
        };
    }

    /**
     * Context properties get fixed answers because icons are always drawn in a gui setting.
     * local_time is today's date formatted as month-day. Other properties are read from the item
     * tag by raw name, then by the name without namespace.
     */
    private String resolveSelectValue(String property, MinecraftRenderItem item) {
        String normalized = normalizePropertyName(property);
        return switch (normalized) {
            case "display_context" -> "gui";
            case "local_time" -> LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd", Locale.ROOT));
            case "context_dimension" -> "minecraft:overworld";
            case "trim_material" -> readTrimMaterial(item.tag());
            default -> firstString(item.tag(), property, normalized);
        };
    }

    /**
     * time, compass and use_cycle always read 0. use_duration reads the pull predicate, and every
     * property other than those three is scaled by the node's scale.
     */
    private double resolveRangeDispatchValue(RangeDispatchItemNode node, MinecraftRenderItem item) {
        String normalized = normalizePropertyName(node.property());
        return switch (normalized) {
            case "time" -> 0.0D;
            case "use_duration" -> resolvePredicateValue(item, "pull") * node.scale();
            case "compass" -> 0.0D;
            case "use_cycle" -> 0.0D;
            default -> resolvePredicateValue(item, normalized) * node.scale();
        };
    }

    /**
     * Every predicate must reach its threshold. An override with no predicates always matches and
     * so replaces the model whenever its own model resolves.
     */
    private boolean matchesOverride(MinecraftRenderItem item, ModelOverride override) {
        for (Map.Entry<String, Double> entry : override.predicates().entrySet()) {
            if (resolvePredicateValue(item, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Predicates the caller supplies on the item win. After them come custom model data, damage as
     * a fraction clamped to 0..1 (25 of 100 gives 0.25), and damaged as 0 or 1. Any other key
     * reads 0.
     */
    private double resolvePredicateValue(MinecraftRenderItem item, String key) {
        String normalized = normalizePredicateName(key);
        Double explicit = findExplicitPredicate(item, normalized);
        if (explicit != null) {
            return explicit;
        }

        if ("custom_model_data".equals(normalized)) {
            return item.modelData() != null ? item.modelData() : 0;
        }

        if ("damage".equals(normalized)) {
            Integer damage = findDamage(item.tag());
            Integer maxDamage = findMaxDamage(item.tag());
            // Without both values, or with a max damage of zero or less, damage reads 0, which
            // also avoids dividing by zero.
            if (damage == null || maxDamage == null || maxDamage <= 0) {
                return 0;
            }
            return Math.max(0, Math.min(1, damage / (double) maxDamage));
        }

        if ("damaged".equals(normalized)) {
            Integer damage = findDamage(item.tag());
            return damage != null && damage > 0 ? 1 : 0;
        }

        return 0;
    }

    /**
     * Compares normalized names, so "minecraft:Pull" in the item's map answers a lookup for
     * "pull". The first match in the map's iteration order wins.
     */
    private Double findExplicitPredicate(MinecraftRenderItem item, String key) {
        for (Map.Entry<String, Double> entry : item.predicates().entrySet()) {
            if (normalizePredicateName(entry.getKey()).equals(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Trims, lowercases and drops any namespace, so " minecraft:Damage" becomes "damage". Null
     * becomes "".
     */
    private String normalizePredicateName(String key) {
        String normalized = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        return colon >= 0 ? normalized.substring(colon + 1) : normalized;
    }

    /**
     * Resolves a model location into a cached ResolvedModel by merging the resolved parent first.
     * Child textures override parent keys, non-empty child elements replace the parent's
     * wholesale, overrides list the parent's first, and display and lighting fall back through the
     * parent to the defaults.
     */
    private ResolvedModel resolveModel(String location) {
        if (location == null || location.isBlank()) {
            return null;
        }
        String normalized = normalizeModelLocation(location, "minecraft");
        ResolvedModel cached = resolvedModelCache.get(normalized);
        if (cached != null) {
            return cached;
        }

        ModelDefinition definition = loadModelDefinition(normalized);
        if (definition == null) {
            return null;
        }

        // The parent is resolved, and cached, before the child, so a chain several levels deep is
        // merged from the root downward.
        ResolvedModel parent = definition.parent() != null ? resolveModel(definition.parent()) : null;
        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        if (parent != null) {
            textures.putAll(parent.textures());
        }
        textures.putAll(definition.textures());

        List<ModelElement> elements = !definition.elements().isEmpty()
                ? definition.elements()
                : parent != null ? parent.elements() : List.of();

        List<ModelOverride> overrides = new ArrayList<>();
        if (parent != null) {
            overrides.addAll(parent.overrides());
        }
        overrides.addAll(definition.overrides());

        DisplayTransform display = definition.display() != null
                ? definition.display()
                : parent != null ? parent.display() : FALLBACK_GUI;

        // Side lighting is the default when no model in the chain declares gui_light.
        String guiLight = definition.guiLight() != null
                ? definition.guiLight()
                : parent != null ? parent.guiLight() : "side";

        ResolvedModel resolved = new ResolvedModel(
                normalized,
                definition.namespace(),
                Map.copyOf(textures),
                List.copyOf(elements),
                List.copyOf(overrides),
                display,
                guiLight
        );
        resolvedModelCache.put(normalized, resolved);
        return resolved;
    }

    /**
     * Returns a cached definition, a built-in one, or one parsed from models/<path>.json.
     * Unreadable or non-object JSON returns null and is not cached.
     */
    private ModelDefinition loadModelDefinition(String location) {
        ModelDefinition cached = modelDefinitionCache.get(location);
        if (cached != null) {
            return cached;
        }

        ModelDefinition builtin = builtinModel(location);
        if (builtin != null) {
            modelDefinitionCache.put(location, builtin);
            return builtin;
        }

        JsonObject json = loadJsonObject(modelAssetPath(location));
        if (json == null) {
            return null;
        }

        String namespace = namespace(location);
        // The parent is resolved against this model's namespace, so a bare "item/generated" parent
        // in namespace demo means "demo:item/generated".
        String parent = normalizeModelLocation(stringValue(json.get("parent")), namespace);

        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        JsonObject textureObject = objectValue(json.get("textures"));
        if (textureObject != null) {
            for (Map.Entry<String, JsonElement> entry : textureObject.entrySet()) {
                String value = stringValue(entry.getValue());
                if (value != null && !value.isBlank()) {
                    // "#name" values stay as references, resolved later against the merged texture
                    // map. Other values are normalized into namespace:path form.
                    textures.put(entry.getKey(), value.startsWith("#") ? value : normalizeTextureLocation(value, namespace));
                }
            }
        }

        List<ModelElement> elements = parseElements(arrayValue(json.get("elements")));
        List<ModelOverride> overrides = parseOverrides(arrayValue(json.get("overrides")), namespace);
        DisplayTransform display = parseDisplay(objectValue(json.get("display")));
        String guiLight = stringValue(json.get("gui_light"));

        ModelDefinition definition = new ModelDefinition(
                location,
                namespace,
                parent,
                Map.copyOf(textures),
                List.copyOf(elements),
                List.copyOf(overrides),
                display,
                guiLight
        );
        modelDefinitionCache.put(location, definition);
        return definition;
    }

    /**
     * Reads items/<path>.json and parses its model node tree. The root is taken from the "model"
     * key, or from the object itself when it looks like a node.
     */
    private ItemDefinition loadItemDefinition(String itemId) {
        String normalized = normalizeItemId(itemId);
        ItemDefinition cached = itemDefinitionCache.get(normalized);
        if (cached != null) {
            return cached;
        }

        JsonObject json = loadJsonObject(itemDefinitionAssetPath(normalized));
        if (json == null) {
            return null;
        }

        String namespace = namespace(normalized);
        JsonObject rootObject = objectValue(json.get("model"));
        if (rootObject == null && isItemNodeRoot(json)) {
            rootObject = json;
        }
        ItemNode root = parseItemNode(rootObject, namespace);
        ItemDefinition definition = new ItemDefinition(normalized, namespace, root);
        itemDefinitionCache.put(normalized, definition);
        return definition;
    }

    /**
     * Treats the object as a node when it has any key that a node type uses.
     */
    private boolean isItemNodeRoot(JsonObject json) {
        return json.has("type") || json.has("models") || json.has("cases") || json.has("entries") || json.has("fallback") || json.has("base") || json.has("property");
    }

    /**
     * A missing or blank type means "model", and an unknown type gives null, which callers treat
     * as a branch with nothing to draw.
     */
    private ItemNode parseItemNode(JsonObject json, String namespace) {
        if (json == null) {
            return null;
        }
        String type = stringValue(json.get("type"));
        String normalizedType = normalizeNodeType(type);
        if (normalizedType == null || normalizedType.isBlank()) {
            normalizedType = "model";
        }

        return switch (normalizedType) {
            case "model" -> parseModelItemNode(json, namespace);
            case "composite" -> parseCompositeItemNode(json, namespace);
            case "condition" -> parseConditionItemNode(json, namespace);
            case "select" -> parseSelectItemNode(json, namespace);
            case "range_dispatch" -> parseRangeDispatchItemNode(json, namespace);
            case "special" -> parseSpecialItemNode(json, namespace);
            default -> null;
        };
    }

    /**
     * Null when the node names no model.
     */
    private ModelItemNode parseModelItemNode(JsonObject json, String namespace) {
        String model = normalizeModelLocation(stringValue(json.get("model")), namespace);
        if (model == null) {
            return null;
        }
        return new ModelItemNode(model, parseTintSources(arrayValue(json.get("tints"))));
    }

    /**
     * Null when models is missing or empty or when no child parses, so an empty composite never
     * reaches resolveItemNode.
     */
    private CompositeItemNode parseCompositeItemNode(JsonObject json, String namespace) {
        JsonArray models = arrayValue(json.get("models"));
        if (models == null || models.isEmpty()) {
            return null;
        }
        List<ItemNode> children = new ArrayList<>(models.size());
        for (JsonElement element : models) {
            ItemNode child = parseItemNode(objectValue(element), namespace);
            if (child != null) {
                children.add(child);
            }
        }
        return children.isEmpty() ? null : new CompositeItemNode(List.copyOf(children));
    }

    private ConditionItemNode parseConditionItemNode(JsonObject json, String namespace) {
        String property = stringValue(json.get("property"));
        ItemNode onTrue = parseItemNode(objectValue(json.get("on_true")), namespace);
        ItemNode onFalse = parseItemNode(objectValue(json.get("on_false")), namespace);
        // Null when the property is missing or both branches are missing. One missing branch is
        // kept and resolves to nothing when chosen.
        return property == null || (onTrue == null && onFalse == null) ? null : new ConditionItemNode(property, onTrue, onFalse);
    }

    /**
     * Cases without a parsable model or without any non-blank "when" value are dropped. The node
     * itself is null when there is no property, or no cases and no fallback.
     */
    private SelectItemNode parseSelectItemNode(JsonObject json, String namespace) {
        String property = stringValue(json.get("property"));
        JsonArray casesArray = arrayValue(json.get("cases"));
        List<SelectCase> cases = new ArrayList<>();
        if (casesArray != null) {
            for (JsonElement element : casesArray) {
                JsonObject object = objectValue(element);
                if (object == null) {
                    continue;
                }
                ItemNode model = parseItemNode(objectValue(object.get("model")), namespace);
                if (model == null) {
                    continue;
                }
                List<String> whenValues = parseWhenValues(object.get("when"));
                if (!whenValues.isEmpty()) {
                    cases.add(new SelectCase(List.copyOf(whenValues), model));
                }
            }
        }
        ItemNode fallback = parseItemNode(objectValue(json.get("fallback")), namespace);
        return property == null || (cases.isEmpty() && fallback == null) ? null : new SelectItemNode(property, List.copyOf(cases), fallback);
    }

    /**
     * Entries default to threshold 0, and scale defaults to 1.
     */
    private RangeDispatchItemNode parseRangeDispatchItemNode(JsonObject json, String namespace) {
        String property = stringValue(json.get("property"));
        double scale = doubleValue(json.get("scale"), 1.0D);
        JsonArray entriesArray = arrayValue(json.get("entries"));
        List<RangeEntry> entries = new ArrayList<>();
        if (entriesArray != null) {
            for (JsonElement element : entriesArray) {
                JsonObject object = objectValue(element);
                if (object == null) {
                    continue;
                }
                ItemNode model = parseItemNode(objectValue(object.get("model")), namespace);
                if (model == null) {
                    continue;
                }
                entries.add(new RangeEntry(doubleValue(object.get("threshold"), 0.0D), model));
            }
        }
        // Sorting here is what lets resolveItemNode stop at the first threshold above the value.
        entries.sort(Comparator.comparingDouble(RangeEntry::threshold));
        ItemNode fallback = parseItemNode(objectValue(json.get("fallback")), namespace);
        return property == null || (entries.isEmpty() && fallback == null) ? null : new RangeDispatchItemNode(property, scale, List.copyOf(entries), fallback);
    }

    /**
     * Null when there is no base model. The special type is read from the nested "model" object,
     * and a missing object gives a null type and no arguments.
     */
    private SpecialItemNode parseSpecialItemNode(JsonObject json, String namespace) {
        String base = normalizeModelLocation(stringValue(json.get("base")), namespace);
        JsonObject model = objectValue(json.get("model"));
        String type = model != null ? stringValue(model.get("type")) : null;
        Map<String, Object> arguments = model != null ? toPlainMap(model) : Map.of();
        return base == null ? null : new SpecialItemNode(base, normalizeNodeType(type), arguments);
    }

    /**
     * Non-object entries are skipped, which moves later tints to lower indexes. A tint with no
     * type counts as "constant".
     */
    private List<TintSource> parseTintSources(JsonArray array) {
        if (array == null || array.isEmpty()) {
            return List.of();
        }
        List<TintSource> tintSources = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            JsonObject object = objectValue(element);
            if (object == null) {
                continue;
            }
            String type = normalizeNodeType(stringValue(object.get("type")));
            if (type == null || type.isBlank()) {
                type = "constant";
            }
            tintSources.add(new TintSource(type, toPlainMap(object)));
        }
        return List.copyOf(tintSources);
    }

    /**
     * Accepts a single string or an array of strings. Blank values are dropped, and other shapes
     * turn into their JSON text through stringValue.
     */
    private List<String> parseWhenValues(JsonElement element) {
        if (element == null) {
            return List.of();
        }
        if (element.isJsonArray()) {
            List<String> values = new ArrayList<>();
            for (JsonElement entry : element.getAsJsonArray()) {
                String value = stringValue(entry);
                if (value != null && !value.isBlank()) {
                    values.add(value);
                }
            }
            return List.copyOf(values);
        }
        String value = stringValue(element);
        return value == null || value.isBlank() ? List.of() : List.of(value);
    }

    /**
     * Two built-in parents with no JSON file. builtin/generated is side-lit and builtin/entity
     * front-lit, and both use FALLBACK_GUI.
     */
    private ModelDefinition builtinModel(String location) {
        if ("minecraft:builtin/generated".equals(location)) {
            return new ModelDefinition(location, "minecraft", null, Map.of(), List.of(), List.of(), FALLBACK_GUI, "side");
        }
        if ("minecraft:builtin/entity".equals(location)) {
            return new ModelDefinition(location, "minecraft", null, Map.of(), List.of(), List.of(), FALLBACK_GUI, "front");
        }
        return null;
    }

    /**
     * Elements default to the full 0..16 cube and to shade on. Faces with an unknown direction or
     * no texture are dropped, and a negative or unreadable tintindex becomes null.
     */
    private List<ModelElement> parseElements(JsonArray elements) {
        if (elements == null || elements.isEmpty()) {
            return List.of();
        }
        List<ModelElement> parsed = new ArrayList<>(elements.size());
        for (JsonElement elementValue : elements) {
            JsonObject elementObject = objectValue(elementValue);
            if (elementObject == null) {
                continue;
            }
            Vector3f from = vectorValue(arrayValue(elementObject.get("from")), new Vector3f());
            Vector3f to = vectorValue(arrayValue(elementObject.get("to")), new Vector3f(ITEM_SIZE, ITEM_SIZE, ITEM_SIZE));
            boolean shade = !elementObject.has("shade") || elementObject.get("shade").getAsBoolean();
            ElementRotation rotation = parseElementRotation(objectValue(elementObject.get("rotation")));
            JsonObject facesObject = objectValue(elementObject.get("faces"));
            EnumMap<Direction, ModelFace> faces = new EnumMap<>(Direction.class);
            if (facesObject != null) {
                for (Map.Entry<String, JsonElement> faceEntry : facesObject.entrySet()) {
                    Direction direction = Direction.byName(faceEntry.getKey());
                    if (direction == null) {
                        continue;
                    }
                    JsonObject faceObject = objectValue(faceEntry.getValue());
                    if (faceObject == null) {
                        continue;
                    }
                    float[] uv = parseUv(arrayValue(faceObject.get("uv")));
                    int rotationDegrees = intValue(faceObject.get("rotation"), 0);
                    Integer tintIndex = faceObject.has("tintindex") ? Integer.valueOf(intValue(faceObject.get("tintindex"), -1)) : null;
                    if (tintIndex != null && tintIndex < 0) {
                        tintIndex = null;
                    }
                    String texture = stringValue(faceObject.get("texture"));
                    if (texture != null) {
                        faces.put(direction, new ModelFace(texture, uv, rotationDegrees, tintIndex));
                    }
                }
            }
            parsed.add(new ModelElement(from, to, rotation, shade, Map.copyOf(faces)));
        }
        return parsed;
    }

    /**
     * Null when the element has no rotation. Otherwise the origin defaults to the model center,
     * the axis to Y, the angle to 0 and rescale to off.
     */
    private ElementRotation parseElementRotation(JsonObject json) {
        if (json == null) {
            return null;
        }
        Vector3f origin = vectorValue(arrayValue(json.get("origin")), new Vector3f(MODEL_CENTER, MODEL_CENTER, MODEL_CENTER));
        String axisName = stringValue(json.get("axis"));
        Axis axis = axisName != null ? Axis.valueOf(axisName.toUpperCase(Locale.ROOT)) : Axis.Y;
        float angle = floatValue(json.get("angle"), 0.0F);
        boolean rescale = json.has("rescale") && json.get("rescale").getAsBoolean();
        return new ElementRotation(origin, axis, angle, rescale);
    }

    /**
     * Every predicate value is read as a double, with 0 when unreadable. Overrides without a model
     * are dropped.
     */
    private List<ModelOverride> parseOverrides(JsonArray overrides, String namespace) {
        if (overrides == null || overrides.isEmpty()) {
            return List.of();
        }
        List<ModelOverride> parsed = new ArrayList<>(overrides.size());
        for (JsonElement overrideElement : overrides) {
            JsonObject overrideObject = objectValue(overrideElement);
            if (overrideObject == null) {
                continue;
            }
            JsonObject predicateObject = objectValue(overrideObject.get("predicate"));
            LinkedHashMap<String, Double> predicates = new LinkedHashMap<>();
            if (predicateObject != null) {
                for (Map.Entry<String, JsonElement> entry : predicateObject.entrySet()) {
                    predicates.put(entry.getKey(), doubleValue(entry.getValue(), 0.0D));
                }
            }
            String model = normalizeModelLocation(stringValue(overrideObject.get("model")), namespace);
            if (model != null) {
                parsed.add(new ModelOverride(Map.copyOf(predicates), model));
            }
        }
        return parsed;
    }

    /**
     * Only the gui entry of "display" is used, because these icons are only drawn in a gui.
     * Without it the model inherits its parent's display.
     */
    private DisplayTransform parseDisplay(JsonObject displayObject) {
        if (displayObject == null) {
            return null;
        }
        JsonObject gui = objectValue(displayObject.get("gui"));
        if (gui == null) {
            return null;
        }
        Vector3f rotation = vectorValue(arrayValue(gui.get("rotation")), new Vector3f());
        Vector3f translation = vectorValue(arrayValue(gui.get("translation")), new Vector3f());
        Vector3f scale = vectorValue(arrayValue(gui.get("scale")), new Vector3f(1.0F, 1.0F, 1.0F));
        return new DisplayTransform(rotation, translation, scale);
    }

    /**
     * Null unless the array has at least four entries, so short arrays fall back to defaultUv.
     */
    private float[] parseUv(JsonArray array) {
        if (array == null || array.size() < 4) {
            return null;
        }
        return new float[] {
                floatValue(array.get(0), 0.0F),
                floatValue(array.get(1), 0.0F),
                floatValue(array.get(2), ITEM_SIZE),
                floatValue(array.get(3), ITEM_SIZE)
        };
    }

    /**
     * Needs at least three entries and returns a fresh copy of the fallback otherwise. Unreadable
     * entries fall back one axis at a time.
     */
    private Vector3f vectorValue(JsonArray array, Vector3f fallback) {
        if (array == null || array.size() < 3) {
            return new Vector3f(fallback);
        }
        return new Vector3f(
                floatValue(array.get(0), fallback.x),
                floatValue(array.get(1), fallback.y),
                floatValue(array.get(2), fallback.z)
        );
    }

    /**
     * Draws one flat sprite with the item's first layer texture and a legacy tint for index 0,
     * plus glint when the item is enchanted.
     */
    private void drawFallback(MinecraftRenderItem item, int x, int y) {
        BufferedImage texture = loadTexture(fallbackTextureLocation(item));
        if (texture == null) {
            texture = MISSING_TEXTURE;
        }
        drawSprite(texture, x, y, resolveTintColor(item, 0, fallbackTextureLocation(item), List.of()), hasGlint(item));
    }

    /**
     * Draws generated-only models as stacked flat sprites and returns true. It returns false, with
     * nothing drawn, as soon as any layer has elements or no layer textures, so the 3D path
     * handles those.
     */
    private boolean drawFlatItemModel(MinecraftRenderItem item, ResolvedItemModel itemModel, int x, int y) {
        if (itemModel == null || itemModel.layers().isEmpty()) {
            return false;
        }
        List<FlatSpriteLayer> spriteLayers = new ArrayList<>();
        for (ResolvedItemLayer resolvedLayer : itemModel.layers()) {
            if (!resolvedLayer.model().elements().isEmpty()) {
                return false;
            }
            List<String> textures = resolveLayerTextures(resolvedLayer.model());
            if (textures.isEmpty()) {
                return false;
            }
            for (int i = 0; i < textures.size(); i++) {
                String texture = textures.get(i);
                BufferedImage image = loadTexture(texture);
                if (image == null) {
                    continue;
                }
                // The tint index is the texture's position within its own layer, and it is looked
                // up against that layer's tint sources.
                int color = resolveTintColor(item, i, texture, resolvedLayer.tintSources());
                spriteLayers.add(new FlatSpriteLayer(image, color));
            }
        }
        if (spriteLayers.isEmpty()) {
            return false;
        }

        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        for (FlatSpriteLayer spriteLayer : spriteLayers) {
            drawSpriteLayer(spriteLayer.image(), x, y, spriteLayer.color());
        }
        // Glint is drawn once over the whole icon after every layer, not per layer.
        if (hasGlint(item)) {
            drawSimpleGlint(x, y);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
        return true;
    }

    /**
     * Wraps one sprite layer in the same blend setup and state reset as the flat model path.
     */
    private void drawSprite(BufferedImage image, int x, int y, int color, boolean glint) {
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        drawSpriteLayer(image, x, y, color);
        if (glint) {
            drawSimpleGlint(x, y);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws a 16x16 textured quad with its top-left at (x,y) and texture v=0 at the top, tinted by
     * the ARGB color.
     */
    private void drawSpriteLayer(BufferedImage image, int x, int y, int color) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, getTextureId(image, false));
        float alpha = ((color >> 24) & 0xFF) / 255.0F;
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        GL11.glColor4f(red, green, blue, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0.0F, 0.0F);
        GL11.glVertex3f(x, y, 0.0F);
        GL11.glTexCoord2f(1.0F, 0.0F);
        GL11.glVertex3f(x + ITEM_SIZE, y, 0.0F);
        GL11.glTexCoord2f(1.0F, 1.0F);
        GL11.glVertex3f(x + ITEM_SIZE, y + ITEM_SIZE, 0.0F);
        GL11.glTexCoord2f(0.0F, 1.0F);
        GL11.glVertex3f(x, y + ITEM_SIZE, 0.0F);
        GL11.glEnd();
    }

    /**
     * The flat glint version uses a 2.5-second cycle with two counter-scrolling additive passes,
     * restoring standard alpha blending afterwards.
     */
    private void drawSimpleGlint(int x, int y) {
        BufferedImage texture = getGlintTexture();
        if (texture == null) {
            return;
        }
        float shift = (System.currentTimeMillis() % 2500L) / 2500.0F;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, getTextureId(texture, true));
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(0.84F, 0.50F, 1.0F, 0.58F);
        drawSimpleGlintPass(x, y, shift, 0.0F, 0.0001F);
        GL11.glColor4f(0.68F, 0.30F, 0.98F, 0.36F);
        drawSimpleGlintPass(x, y, -shift * 0.70F, 0.30F, 0.00018F);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * UVs span one full texture repeat across the icon, offset by shift, and the skew moves the
     * texture coordinates of alternating corners by diagonal.
     */
    private void drawSimpleGlintPass(int x, int y, float shift, float diagonal, float z) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(shift, shift + diagonal);
        GL11.glVertex3f(x, y, z);
        GL11.glTexCoord2f(shift + 1.0F, shift);
        GL11.glVertex3f(x + ITEM_SIZE, y, z);
        GL11.glTexCoord2f(shift + 1.0F + diagonal, shift + 1.0F);
        GL11.glVertex3f(x + ITEM_SIZE, y + ITEM_SIZE, z);
        GL11.glTexCoord2f(shift + diagonal, shift + 1.0F + diagonal);
        GL11.glVertex3f(x, y + ITEM_SIZE, z);
        GL11.glEnd();
    }

    /**
     * Picks the first layer texture, or else the particle texture, of the first layer that has
     * either. When nothing resolves, the item id itself is used as a texture location, so
     * "demo:rod" reads demo/textures/rod.png.
     */
    private String fallbackTextureLocation(MinecraftRenderItem item) {
        ResolvedItemModel itemModel = resolveItemModel(item);
        if (itemModel != null) {
            for (ResolvedItemLayer layer : itemModel.layers()) {
                List<String> layers = resolveLayerTextures(layer.model());
                if (!layers.isEmpty()) {
                    return layers.getFirst();
                }
                String particle = resolveTextureReference(layer.model(), layer.model().textures().get("particle"));
                if (particle != null) {
                    return particle;
                }
            }
        }
        return normalizeTextureLocation(item.id(), namespace(item.id()));
    }

    /**
     * Returns opaque ARGB. A null or negative index means opaque white. An index covered by the
     * tint sources uses that source, with white when it yields nothing, and any higher index goes
     * to the legacy rules.
     */
    private int resolveTintColor(MinecraftRenderItem item, Integer tintIndex, String texture, List<TintSource> tintSources) {
        if (tintIndex == null || tintIndex < 0) {
            return 0xFFFFFFFF;
        }
        if (tintIndex < tintSources.size()) {
            Integer tintColor = resolveItemTintColor(item, tintSources.get(tintIndex), texture);
            return tintColor != null ? FULL_ALPHA | (tintColor & 0xFFFFFF) : 0xFFFFFFFF;
        }
        return resolveLegacyTintColor(item, tintIndex, texture);
    }

    /**
     * Checks firework stars, dyed gear, potions and tipped arrows, then substring matches on the
     * texture location, in that order. The first that applies wins, and the result is opaque white
     * when none does.
     */
    private int resolveLegacyTintColor(MinecraftRenderItem item, Integer tintIndex, String texture) {
        String itemId = item.id();
        if ("minecraft:firework_star".equals(itemId) && tintIndex == 0) {
            Integer firework = readFireworkColor(item.tag());
            if (firework != null) {
                return FULL_ALPHA | firework;
            }
        }

        Integer dyedColor = readDyedColor(item.tag());
        if (dyedColor != null && tintIndex == 0 && isDyedItem(itemId, texture)) {
            return FULL_ALPHA | dyedColor;
        }

        if ((isPotionItem(itemId) && tintIndex > 0) || ("minecraft:tipped_arrow".equals(itemId) && tintIndex == 0)) {
            return FULL_ALPHA | readPotionColor(item.tag());
        }

        // Plain substring checks on the full texture location, so any path containing "grass"
        // takes this tint, whatever the item is.
        if (texture != null && texture.contains("grass")) {
            return 0xFF91BD59;
        }
        if (texture != null && (texture.contains("leaves") || texture.contains("vine"))) {
            return 0xFF77AB2F;
        }
        if (texture != null && texture.contains("water")) {
            return 0xFF3F76E4;
        }
        return 0xFFFFFFFF;
    }

    /**
     * Treats anything whose id contains "leather_", ends with wolf_armor or horse_armor, or uses a
     * texture containing "leather" as dyeable.
     */
    private boolean isDyedItem(String itemId, String texture) {
        if (itemId == null) {
            return false;
        }
        return itemId.contains("leather_")
                || itemId.endsWith("wolf_armor")
                || itemId.endsWith("horse_armor")
                || (texture != null && texture.contains("leather"));
    }

    private boolean isPotionItem(String itemId) {
        return "minecraft:potion".equals(itemId)
                || "minecraft:splash_potion".equals(itemId)
                || "minecraft:lingering_potion".equals(itemId);
    }

    /**
     * Reads a custom color first, then a potion id from components or from the legacy tag, looked
     * up in the potion table. When neither gives a color it returns the same value the table holds
     * for water, so it never returns null.
     */
    private int readPotionColor(Map<String, Object> tag) {
        Map<String, Object> components = mapValue(tag.get("components"));
        Map<String, Object> potionContents = firstMap(components, "minecraft:potion_contents", "potion_contents");
        Integer customColor = firstColor(potionContents, "custom_color", "minecraft:custom_color", "color");
        if (customColor != null) {
            return customColor;
        }

        String potionId = firstString(potionContents, "potion", "minecraft:potion");
        if (potionId == null) {
            potionId = firstString(tag, "Potion", "potion");
        }
        if (potionId != null) {
            String normalized = potionId.contains(":") ? potionId : "minecraft:" + potionId;
            Integer color = POTION_COLORS.get(normalized);
            if (color != null) {
                return color;
            }
        }
        return 0x385DC6;
    }

    /**
     * Averages every explosion color channel by channel with integer division. 0xFF0000 and
     * 0x0000FF give (127, 0, 127), that is 0x7F007F. Returns null when the explosion has no
     * colors.
     */
    private Integer readFireworkColor(Map<String, Object> tag) {
        Map<String, Object> components = mapValue(tag.get("components"));
        Map<String, Object> explosion = firstMap(components, "minecraft:firework_explosion", "firework_explosion");
        if (explosion.isEmpty()) {
            explosion = firstMap(tag, "Explosion", "explosion");
        }
        List<Integer> colors = colorList(explosion.get("colors"));
        if (colors.isEmpty()) {
            colors = colorList(explosion.get("Colors"));
        }
        if (colors.isEmpty()) {
            return null;
        }
        long red = 0;
        long green = 0;
        long blue = 0;
        for (Integer color : colors) {
            red += (color >> 16) & 0xFF;
            green += (color >> 8) & 0xFF;
            blue += color & 0xFF;
        }
        int size = colors.size();
        return (int) (red / size) << 16 | (int) (green / size) << 8 | (int) (blue / size);
    }

    /**
     * The legacy display.color tag is checked before the component forms, so an item carrying both
     * uses the legacy value.
     */
    private Integer readDyedColor(Map<String, Object> tag) {
        Map<String, Object> display = firstMap(tag, "display");
        Integer color = firstColor(display, "color", "Color");
        if (color != null) {
            return color;
        }

        Map<String, Object> components = mapValue(tag.get("components"));
        color = firstColor(components, "minecraft:dyed_color", "dyed_color", "minecraft:color", "color");
        if (color != null) {
            return color;
        }
        return null;
    }

    /**
     * Dispatches on the tint type, which is normalized and has no namespace. Types not listed go
     * through the legacy fallback, which still handles water and foliage names.
     */
    private Integer resolveItemTintColor(MinecraftRenderItem item, TintSource tintSource, String texture) {
        return switch (tintSource.type()) {
            case "constant" -> resolveConstantTint(tintSource.arguments());
            case "dye" -> resolveDyeTint(item, tintSource.arguments());
            case "potion" -> resolvePotionTint(item, tintSource.arguments());
            case "firework" -> resolveFireworkTint(item, tintSource.arguments());
            case "grass" -> resolveGrassTint(tintSource.arguments());
            case "map_color" -> resolveMapColorTint(item, tintSource.arguments());
            default -> resolveLegacyTintSourceFallback(item, tintSource, texture);
        };
    }

    /**
     * Falls back from "value" to "default". Returns null when neither is a readable color, and the
     * caller then uses white.
     */
    private Integer resolveConstantTint(Map<String, Object> arguments) {
        Integer value = colorValue(arguments.get("value"));
        return value != null ? value : colorValue(arguments.get("default"));
    }

    private Integer resolveDyeTint(MinecraftRenderItem item, Map<String, Object> arguments) {
        Integer color = readDyedColor(item.tag());
        return color != null ? color : colorValue(arguments.get("default"));
    }

    private Integer resolvePotionTint(MinecraftRenderItem item, Map<String, Object> arguments) {
        Integer color = readPotionColor(item.tag());
        return color != null ? color : colorValue(arguments.get("default"));
    }

    private Integer resolveFireworkTint(MinecraftRenderItem item, Map<String, Object> arguments) {
        Integer color = readFireworkColor(item.tag());
        return color != null ? color : colorValue(arguments.get("default"));
    }

    /**
     * Clamps temperature and downfall to 0..1, scales downfall by temperature and blends four
     * corner colors bilinearly. With the defaults, temperature 0.5 and downfall 1 give downfall
     * 0.5 and x = y = 127.5, so both fractions are 0.5 and the result is the even average of the
     * four corners.
     */
    private Integer resolveGrassTint(Map<String, Object> arguments) {
        double temperature = clamp(doubleValue(arguments.get("temperature"), 0.5D), 0.0D, 1.0D);
        double downfall = clamp(doubleValue(arguments.get("downfall"), 1.0D), 0.0D, 1.0D) * temperature;
        int[] corners = new int[] {
                0x47CD33,
                0x6EB219,
                0xBFB755,
                0x80B497
        };
        double x = (1.0D - temperature) * 255.0D;
        double y = (1.0D - downfall) * 255.0D;
        int x0 = (int) clamp(Math.floor(x), 0.0D, 255.0D);
        int y0 = (int) clamp(Math.floor(y), 0.0D, 255.0D);
        double fx = x - x0;
        double fy = y - y0;
        int topLeft = corners[0];
        int topRight = corners[1];
        int bottomLeft = corners[2];
        int bottomRight = corners[3];
        int red = bilerp((topLeft >> 16) & 0xFF, (topRight >> 16) & 0xFF, (bottomLeft >> 16) & 0xFF, (bottomRight >> 16) & 0xFF, fx, fy);
        int green = bilerp((topLeft >> 8) & 0xFF, (topRight >> 8) & 0xFF, (bottomLeft >> 8) & 0xFF, (bottomRight >> 8) & 0xFF, fx, fy);
        int blue = bilerp(topLeft & 0xFF, topRight & 0xFF, bottomLeft & 0xFF, bottomRight & 0xFF, fx, fy);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The tint's own "default" is preferred over any color stored in the item tag.
     */
    private Integer resolveMapColorTint(MinecraftRenderItem item, Map<String, Object> arguments) {
        Integer color = colorValue(arguments.get("default"));
        if (color != null) {
            return color;
        }
        return firstColor(item.tag(), "mapColor", "map_color");
    }

    /**
     * Unknown tint types use a constant value when present, and otherwise the legacy index-0 color
     * with its alpha byte removed, because resolveTintColor adds alpha back.
     */
    private Integer resolveLegacyTintSourceFallback(MinecraftRenderItem item, TintSource tintSource, String texture) {
        return switch (tintSource.type()) {
            case "water" -> 0x3F76E4;
            case "foliage" -> 0x77AB2F;
            default -> resolveConstantTint(tintSource.arguments()) != null ? resolveConstantTint(tintSource.arguments()) : resolveLegacyTintColor(item, 0, texture) & 0xFFFFFF;
        };
    }

    /**
     * The legacy top-level Damage tag is checked before the component.
     */
    private Integer findDamage(Map<String, Object> tag) {
        Integer direct = firstInt(tag, "Damage", "damage");
        if (direct != null) {
            return direct;
        }
        Map<String, Object> components = mapValue(tag.get("components"));
        return firstInt(components, "minecraft:damage", "damage");
    }

    /**
     * Unlike damage, the component max damage is checked before the legacy tags.
     */
    private Integer findMaxDamage(Map<String, Object> tag) {
        Map<String, Object> components = mapValue(tag.get("components"));
        Integer value = firstInt(components, "minecraft:max_damage", "max_damage");
        if (value != null) {
            return value;
        }
        return firstInt(tag, "MaxDamage", "maxDamage", "max_damage");
    }

    /**
     * An explicit true glint override or any non-empty enchantment list gives glint. An override
     * of false does not hide glint that comes from enchantments.
     */
    private boolean hasGlint(MinecraftRenderItem item) {
        Map<String, Object> tag = item.tag();
        Map<String, Object> components = mapValue(tag.get("components"));
        Boolean override = firstBoolean(components, "minecraft:enchantment_glint_override", "enchantment_glint_override");
        if (Boolean.TRUE.equals(override)) {
            return true;
        }
        if (!listValue(tag.get("Enchantments")).isEmpty() || !listValue(tag.get("ench")).isEmpty()) {
            return true;
        }
        return !listValue(components.get("minecraft:enchantments")).isEmpty()
                || !listValue(components.get("enchantments")).isEmpty()
                || !listValue(components.get("minecraft:stored_enchantments")).isEmpty()
                || !listValue(components.get("stored_enchantments")).isEmpty();
    }

    /**
     * Tries the candidate locations in order and keeps the first that is not the missing texture.
     * When none exists the field stays null and the search runs again on the next glint draw.
     */
    private BufferedImage getGlintTexture() {
        if (glintTexture != null) {
            return glintTexture;
        }
        String[] candidates = {
                "minecraft:misc/enchanted_glint_item",
                "minecraft:misc/enchanted_item_glint",
                "minecraft:misc/enchanted_glint",
                "minecraft:item/enchanted_glint_item"
        };
        for (String candidate : candidates) {
            BufferedImage texture = loadTexture(candidate);
            if (texture != null && texture != MISSING_TEXTURE) {
                glintTexture = texture;
                break;
            }
        }
        return glintTexture;
    }

    /**
     * Returns a cached image, the current frame of a cached animation, or a freshly decoded PNG.
     * Decode failures become the missing texture, which is then cached under that location so the
     * read is not retried until the revision changes.
     */
    private BufferedImage loadTexture(String location) {
        if (location == null || location.isBlank()) {
            return null;
        }
        BufferedImage cached = textureImageCache.get(location);
        if (cached != null) {
            return cached;
        }
        // Animations are checked after static images and return a fresh frame per call, so they
        // keep animating across draws.
        AnimatedTexture animated = animatedTextureCache.get(location);
        if (animated != null) {
            return animated.currentFrame();
        }

        BufferedImage image = null;
        try {
            byte[] bytes = assetSource != null ? assetSource.readAsset(textureAssetPath(location)) : null;
            if (bytes != null) {
                image = MinecraftPngDecoder.read(bytes);
            }
        } catch (Exception ignored) {
        }

        if (image == null) {
            image = MISSING_TEXTURE;
        }

        if (image != MISSING_TEXTURE) {
            AnimatedTexture loadedAnimation = loadAnimatedTexture(location, image);
            if (loadedAnimation != null) {
                animatedTextureCache.put(location, loadedAnimation);
                return loadedAnimation.currentFrame();
            }
        }

        textureImageCache.put(location, image);
        return image;
    }

    /**
     * Treats the PNG as a vertical strip of square frames as wide as the image and needs an
     * "animation" block in the .mcmeta file beside it. A 16x64 strip holds 4 frames, and a
     * frametime of 2 means 2*50 = 100 ms per frame and 400 ms in total.
     */
    private AnimatedTexture loadAnimatedTexture(String location, BufferedImage image) {
        if (assetSource == null || image == null) {
            return null;
        }
        int frameSize = image.getWidth();
        // A strip only qualifies when it is taller than it is wide and its height is an exact
        // multiple of the width.
        if (frameSize <= 0 || image.getHeight() <= frameSize || image.getHeight() % frameSize != 0) {
            return null;
        }

        JsonObject metadata = loadJsonObject(textureAssetPath(location) + ".mcmeta");
        JsonObject animation = objectValue(metadata != null ? metadata.get("animation") : null);
        if (animation == null) {
            return null;
        }

        int frameCount = image.getHeight() / frameSize;
        int defaultFrameTime = Math.max(1, intValue(animation.get("frametime"), 1)) * 50;
        List<Integer> indices = new ArrayList<>();
        List<Integer> durations = new ArrayList<>();
        JsonArray framesArray = arrayValue(animation.get("frames"));
        if (framesArray != null && !framesArray.isEmpty()) {
            for (JsonElement frameElement : framesArray) {
                int frameIndex;
                int frameTime = defaultFrameTime;
                if (frameElement.isJsonPrimitive()) {
                    frameIndex = intValue(frameElement, -1);
                } else {
                    JsonObject frameObject = objectValue(frameElement);
                    if (frameObject == null) {
                        continue;
                    }
                    frameIndex = intValue(frameObject.get("index"), -1);
                    // Frame objects take their time in ticks and fall back to the default frame
                    // time. A plain number entry is just an index at the default time.
                    frameTime = Math.max(1, intValue(frameObject.get("time"), defaultFrameTime / 50)) * 50;
                }
                // Out-of-range or unreadable frame indexes are dropped.
                if (frameIndex >= 0 && frameIndex < frameCount) {
                    indices.add(frameIndex);
                    durations.add(frameTime);
                }
            }
        }

        if (indices.isEmpty()) {
            for (int i = 0; i < frameCount; i++) {
                indices.add(i);
                durations.add(defaultFrameTime);
            }
        }
        // An animation with a single frame is not an animation. Returning null lets loadTexture
        // cache and draw the whole strip as a static image.
        if (indices.size() <= 1) {
            return null;
        }

        List<BufferedImage> frames = new ArrayList<>(indices.size());
        int totalDuration = 0;
        for (int i = 0; i < indices.size(); i++) {
            frames.add(copyImage(image, 0, indices.get(i) * frameSize, image.getWidth(), frameSize));
            totalDuration += durations.get(i);
        }
        return new AnimatedTexture(List.copyOf(frames), durations.stream().mapToInt(Integer::intValue).toArray(), Math.max(1, totalDuration));
    }

    private BufferedImage copyImage(BufferedImage source, int x, int y, int width, int height) {
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int targetY = 0; targetY < height; targetY++) {
            for (int targetX = 0; targetX < width; targetX++) {
                copy.setRGB(targetX, targetY, source.getRGB(x + targetX, y + targetY));
            }
        }
        return copy;
    }

    /**
     * Returns null for a missing asset, empty bytes, invalid JSON or a top-level value that is not
     * an object, because any exception is caught here.
     */
    private JsonObject loadJsonObject(String assetPath) {
        try {
            byte[] bytes = assetSource != null ? assetSource.readAsset(assetPath) : null;
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uploads an image once per wrap mode and returns the GL id. Pixels are nearest-filtered so
     * icons stay sharp, and ARGB ints are rewritten as R, G, B, A bytes to match the GL_RGBA
     * upload format.
     */
    private int getTextureId(BufferedImage image, boolean repeating) {
        Map<BufferedImage, Integer> cache = repeating ? repeatingTextureCache : clampedTextureCache;
        Integer cached = cache.get(image);
        if (cached != null) {
            return cached;
        }

        int textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, repeating ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, repeating ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE);

        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(0, 0, width, height, pixels, 0, width);
        ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
        for (int pixel : pixels) {
            buffer.put((byte) ((pixel >> 16) & 0xFF));
            buffer.put((byte) ((pixel >> 8) & 0xFF));
            buffer.put((byte) (pixel & 0xFF));
            buffer.put((byte) ((pixel >> 24) & 0xFF));
        }
        // flip moves the buffer position back to zero, so GL reads the bytes that were just
        // written.
        buffer.flip();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        cache.put(image, textureId);
        return textureId;
    }

    /**
     * Accepts a MinecraftRenderItem as it is, a bare id string as a count-1 item, a Map, or any
     * object whose class exposes an id member by reflection. Anything else gives null.
     */
    private MinecraftRenderItem adaptItem(Object rawItem) {
        if (rawItem == null) {
            return null;
        }
        if (rawItem instanceof MinecraftRenderItem minecraftRenderItem) {
            return minecraftRenderItem;
        }
        if (rawItem instanceof String id) {
            return MinecraftRenderItem.of(id, 1);
        }
        if (rawItem instanceof Map<?, ?> map) {
            return adaptMap(map);
        }

        ItemAccessor accessor = itemAccessorCache.computeIfAbsent(rawItem.getClass(), this::createAccessor);
        return accessor != null ? accessor.read(rawItem) : null;
    }

    /**
     * The id comes from "id", or "material" when id is missing, and the count from "count", then
     * "amount", then 1. Missing tag and predicate maps become empty maps.
     */
    private MinecraftRenderItem adaptMap(Map<?, ?> map) {
        String id = stringValue(map.get("id"));
        if (id == null) {
            id = stringValue(map.get("material"));
        }
        if (id == null) {
            return null;
        }
        int count = intValue(map.get("count"), intValue(map.get("amount"), 1));
        String name = stringValue(map.get("name"));
        List<String> lore = stringList(map.get("lore"));
        Integer modelData = integerObject(map.get("modelData"));
        if (modelData == null) {
            modelData = integerObject(map.get("customModelData"));
        }
        Map<String, Object> tag = mapValue(map.get("tag"));
        Map<String, Double> predicates = doubleMap(map.get("predicates"));
        return new MinecraftRenderItem(id, count, name, lore, modelData, tag, predicates);
    }

    /**
     * Looks up the member readers once per class. A class with no id member gives null, and any
     * other missing reader makes that field null or its default.
     */
    private ItemAccessor createAccessor(Class<?> type) {
        MemberReader idReader = memberReader(type, "id", "getId", "material", "getMaterial");
        if (idReader == null) {
            return null;
        }
        MemberReader countReader = memberReader(type, "count", "getCount", "amount", "getAmount");
        MemberReader nameReader = memberReader(type, "name", "getName");
        MemberReader loreReader = memberReader(type, "lore", "getLore");
        MemberReader modelDataReader = memberReader(type, "modelData", "getModelData", "customModelData", "getCustomModelData");
        MemberReader tagReader = memberReader(type, "tag", "getTag");
        MemberReader predicateReader = memberReader(type, "predicates", "getPredicates");

        return target -> {
            String id = stringValue(readMember(idReader, target));
            if (id == null) {
                return null;
            }
            int count = countReader != null ? intValue(readMember(countReader, target), 1) : 1;
            String name = stringValue(readMember(nameReader, target));
            List<String> lore = stringList(readMember(loreReader, target));
            Integer modelData = integerObject(readMember(modelDataReader, target));
            Map<String, Object> tag = mapValue(readMember(tagReader, target));
            Map<String, Double> predicates = doubleMap(readMember(predicateReader, target));
            return new MinecraftRenderItem(id, count, name, lore, modelData, tag, predicates);
        };
    }

    /**
     * Every listed method name is tried before any field name, so a getter wins over a field of
     * the same name. Only methods with no parameters are used.
     */
    private MemberReader memberReader(Class<?> type, String... names) {
        for (String name : names) {
            Method method = findMethod(type, name);
            if (method != null) {
                method.setAccessible(true);
                return target -> method.invoke(target);
            }
        }
        for (String name : names) {
            Field field = findField(type, name);
            if (field != null) {
                field.setAccessible(true);
                return target -> field.get(target);
            }
        }
        return null;
    }

    /**
     * Walks declared methods up the superclass chain, including non-public ones, and then tries
     * public methods, which also covers methods inherited from interfaces.
     */
    private Method findMethod(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() == 0 && method.getName().equals(name)) {
                    return method;
                }
            }
        }
        try {
            return type.getMethod(name);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Exceptions from reflection or from the target's getter become null, so one bad member does
     * not stop the item from being read.
     */
    private Object readMember(MemberReader reader, Object target) {
        if (reader == null || target == null) {
            return null;
        }
        try {
            return reader.read(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    private JsonObject objectValue(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private JsonArray arrayValue(JsonElement element) {
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Converts many shapes to text. JSON primitives give their string, maps give their "text" or
     * "translate" entry, and anything else, including JSON objects and arrays, gives
     * String.valueOf.
     */
    private String stringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JsonElement element) {
            if (element.isJsonNull()) {
                return null;
            }
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
        }
        if (value instanceof Map<?, ?> map) {
            String text = stringValue(map.get("text"));
            if (text != null) {
                return text;
            }
            text = stringValue(map.get("translate"));
            if (text != null) {
                return text;
            }
        }
        return String.valueOf(value);
    }

    private int intValue(Object value, int fallback) {
        Integer parsed = integerObject(value);
        return parsed != null ? parsed : fallback;
    }

    /**
     * Numbers are truncated to int and strings parsed after trimming. Maps are read through their
     * "value" and then "rgb" entries, so color-like objects also count as integers.
     */
    private Integer integerObject(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JsonElement element) {
            if (element.isJsonPrimitive()) {
                return element.getAsInt();
            }
            return null;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String string) {
            try {
                return Integer.parseInt(string.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        if (value instanceof Map<?, ?> map) {
            Integer nested = integerObject(map.get("value"));
            if (nested != null) {
                return nested;
            }
            return integerObject(map.get("rgb"));
        }
        return null;
    }

    /**
     * Accepts JSON primitives, numbers and numeric strings, and gives the fallback for everything
     * else, including unparsable strings.
     */
    private double doubleValue(Object value, double fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof JsonElement element) {
            if (element.isJsonPrimitive()) {
                return element.getAsDouble();
            }
            return fallback;
        }
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof String string) {
            try {
                return Double.parseDouble(string.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private float floatValue(Object value, float fallback) {
        return (float) doubleValue(value, fallback);
    }

    /**
     * Copies any map with its keys turned into strings and null keys dropped. Non-maps, null
     * included, give an empty immutable map, so callers can chain get() calls without null checks.
     */
    private Map<String, Object> mapValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    out.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return out;
        }
        return Map.of();
    }

    private List<?> listValue(Object value) {
        if (value instanceof List<?> list) {
            return list;
        }
        return List.of();
    }

    /**
     * Every value becomes a double, with 0 when unreadable. Null keys are dropped.
     */
    private Map<String, Double> doubleMap(Object value) {
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Double> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                out.put(String.valueOf(entry.getKey()), doubleValue(entry.getValue(), 0.0D));
            }
            return Map.copyOf(out);
        }
        return Map.of();
    }

    private List<String> stringList(Object value) {
        if (value instanceof List<?> list) {
            List<String> out = new ArrayList<>(list.size());
            for (Object entry : list) {
                String string = stringValue(entry);
                if (string != null && !string.isBlank()) {
                    out.add(string);
                }
            }
            return List.copyOf(out);
        }
        return List.of();
    }

    private Integer firstInt(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Integer value = integerObject(map.get(key));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first key whose value reads as a color, masked to 24 bits.
     */
    private Integer firstColor(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Integer value = colorValue(map.get(key));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Checks a map's "rgb", "value" and "color" entries in that order before treating the value as
     * a plain number. Every result is masked to 24 bits, so -1 becomes 0xFFFFFF.
     */
    private Integer colorValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map<?, ?> map) {
            Integer rgb = integerObject(map.get("rgb"));
            if (rgb != null) {
                return rgb & 0xFFFFFF;
            }
            Integer nested = integerObject(map.get("value"));
            if (nested != null) {
                return nested & 0xFFFFFF;
            }
            nested = integerObject(map.get("color"));
            if (nested != null) {
                return nested & 0xFFFFFF;
            }
        }
        Integer number = integerObject(value);
        return number != null ? number & 0xFFFFFF : null;
    }

    /**
     * Blank strings count as missing, so the next key is tried.
     */
    private String firstString(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            String value = stringValue(map.get(key));
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Accepts real Booleans and the strings "true" or "false" in any case. Anything else moves on
     * to the next key.
     */
    private Boolean firstBoolean(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof Boolean bool) {
                return bool;
            }
            if (value instanceof String string) {
                if ("true".equalsIgnoreCase(string)) {
                    return true;
                }
                if ("false".equalsIgnoreCase(string)) {
                    return false;
                }
            }
        }
        return null;
    }

    /**
     * An empty map counts as missing, so the next key is tried. The result is never null.
     */
    private Map<String, Object> firstMap(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Map<String, Object> nested = mapValue(map.get(key));
            if (!nested.isEmpty()) {
                return nested;
            }
        }
        return Map.of();
    }

    /**
     * Values that are not readable colors are dropped, so a list of unreadable entries ends up
     * empty.
     */
    private List<Integer> colorList(Object value) {
        if (!(value instanceof List<?> list)) {
            return List.of();
        }
        List<Integer> colors = new ArrayList<>(list.size());
        for (Object entry : list) {
            Integer color = colorValue(entry);
            if (color != null) {
                colors.add(color);
            }
        }
        return colors;
    }

    private boolean isOpaque(BufferedImage image, int x, int y) {
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
            return false;
        }
        int alpha = (image.getRGB(x, y) >> 24) & 0xFF;
        return alpha > 8;
    }

    /**
     * Follows "#name" references through the model's merged textures until it reaches a location.
     * "#all" mapping to "#side" and then to "demo:block/rod" gives "demo:block/rod". A missing key
     * or a reference cycle gives null.
     */
    private String resolveTextureReference(ResolvedModel model, String reference) {
        if (reference == null || reference.isBlank()) {
            return null;
        }
        String current = reference;
        Set<String> visited = new HashSet<>();
        while (current.startsWith("#")) {
            if (!visited.add(current)) {
                return null;
            }
            current = model.textures().get(current.substring(1));
            if (current == null) {
                return null;
            }
        }
        return normalizeTextureLocation(current, model.namespace());
    }

    /**
     * "demo:item/rod" becomes "demo/models/item/rod.json" below the asset root.
     */
    private String modelAssetPath(String location) {
        String namespace = namespace(location);
        String path = path(location);
        return namespace + "/models/" + path + ".json";
    }

    private String itemDefinitionAssetPath(String itemId) {
        String namespace = namespace(itemId);
        String path = path(itemId);
        return namespace + "/items/" + path + ".json";
    }

    /**
     * "demo:item/rod" becomes "demo/textures/item/rod.png".
     */
    private String textureAssetPath(String location) {
        String namespace = namespace(location);
        String path = path(location);
        return namespace + "/textures/" + path + ".png";
    }

    private String toModelLocation(String itemId, String prefix) {
        String namespace = namespace(itemId);
        String path = path(itemId);
        return namespace + ":" + prefix + "/" + path;
    }

    /**
     * Accepts namespace:path ids, paths with a .json suffix and "assets/..." paths.
     * "assets/demo/models/item/rod.json" loses the suffix and the prefix, takes "demo" from its
     * first folder, drops "models/" and becomes "demo:item/rod".
     */
    private String normalizeModelLocation(String location, String defaultNamespace) {
        if (location == null || location.isBlank()) {
            return null;
        }
        String cleaned = location.trim().replace('\\', '/');
        boolean assetsPath = cleaned.startsWith("assets/");
        if (cleaned.endsWith(".json")) {
            cleaned = cleaned.substring(0, cleaned.length() - 5);
        }
        if (assetsPath) {
            cleaned = cleaned.substring(7);
        }
        String namespace = defaultNamespace;
        String path = cleaned;
        int colon = cleaned.indexOf(':');
        if (colon >= 0) {
            namespace = cleaned.substring(0, colon).toLowerCase(Locale.ROOT);
            path = cleaned.substring(colon + 1);
        } else if (assetsPath && cleaned.contains("/")) {
            String[] split = cleaned.split("/", 2);
            if (split.length == 2 && !split[0].isBlank()) {
                namespace = split[0].toLowerCase(Locale.ROOT);
                path = split[1];
            }
        }
        if (path.startsWith("models/")) {
            path = path.substring(7);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return namespace.toLowerCase(Locale.ROOT) + ":" + path;
    }

    /**
     * Strips a .png suffix, an "assets/" prefix and a leading "textures/", so
     * "demo:textures/item/rod.png" becomes "demo:item/rod". Unlike model locations, the namespace
     * here never comes from a folder name.
     */
    private String normalizeTextureLocation(String location, String defaultNamespace) {
        if (location == null || location.isBlank()) {
            return null;
        }
        String cleaned = location.trim().replace('\\', '/');
        if (cleaned.endsWith(".png")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.startsWith("assets/")) {
            cleaned = cleaned.substring(7);
        }
        String namespace = defaultNamespace;
        String path = cleaned;
        int colon = cleaned.indexOf(':');
        if (colon >= 0) {
            namespace = cleaned.substring(0, colon).toLowerCase(Locale.ROOT);
            path = cleaned.substring(colon + 1);
        }
        if (path.startsWith("textures/")) {
            path = path.substring(9);
        }
        return namespace.toLowerCase(Locale.ROOT) + ":" + path;
    }

    /**
     * Lowercases the path as well as the namespace, so cache keys and asset paths do not depend on
     * the caller's case.
     */
    private String normalizeItemId(String itemId) {
        return namespace(itemId) + ":" + path(itemId).toLowerCase(Locale.ROOT);
    }

    /**
     * "minecraft:Range_Dispatch" becomes "range_dispatch". Null or blank gives null, which
     * parseItemNode reads as "model".
     */
    private String normalizeNodeType(String type) {
        if (type == null || type.isBlank()) {
            return null;
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        return colon >= 0 ? normalized.substring(colon + 1) : normalized;
    }

    /**
     * Like normalizeNodeType, but gives "" for null or blank so that switch statements on the
     * result cannot hit a null.
     */
    private String normalizePropertyName(String property) {
        if (property == null || property.isBlank()) {
            return "";
        }
        String normalized = property.trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        return colon >= 0 ? normalized.substring(colon + 1) : normalized;
    }

    /**
     * Returns the trim material with "minecraft:" added when it has no namespace, or null when the
     * item has no trim, which no select case matches.
     */
    private String readTrimMaterial(Map<String, Object> tag) {
        Map<String, Object> components = mapValue(tag.get("components"));
        Map<String, Object> trim = firstMap(components, "minecraft:trim", "trim");
        String material = firstString(trim, "material", "minecraft:material");
        if (material == null) {
            return null;
        }
        return material.contains(":") ? material : "minecraft:" + material;
    }

    private Map<String, Object> toPlainMap(JsonObject object) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            out.put(entry.getKey(), plainValue(entry.getValue()));
        }
        return Map.copyOf(out);
    }

    /**
     * JSON numbers always become Double, booleans Boolean and strings String. Arrays and objects
     * are converted recursively into immutable lists and maps.
     */
    private Object plainValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean();
            }
            if (element.getAsJsonPrimitive().isNumber()) {
                return element.getAsDouble();
            }
            return element.getAsString();
        }
        if (element.isJsonArray()) {
            List<Object> values = new ArrayList<>();
            for (JsonElement entry : element.getAsJsonArray()) {
                values.add(plainValue(entry));
            }
            return List.copyOf(values);
        }
        if (element.isJsonObject()) {
            return toPlainMap(element.getAsJsonObject());
        }
        return null;
    }

    /**
     * Interpolates along x on the top and bottom rows, then along y between them, and rounds to
     * the nearest int.
     */
    private int bilerp(int topLeft, int topRight, int bottomLeft, int bottomRight, double fx, double fy) {
        double top = topLeft + (topRight - topLeft) * fx;
        double bottom = bottomLeft + (bottomRight - bottomLeft) * fx;
        return (int) Math.round(top + (bottom - top) * fy);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Gives the fallback for null and for any unparsable text, which sends odd layer keys to the
     * end of the sort.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A missing namespace, and any blank or null id, means "minecraft".
     */
    private String namespace(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return "minecraft";
        }
        int colon = identifier.indexOf(':');
        return colon >= 0 ? identifier.substring(0, colon).toLowerCase(Locale.ROOT) : "minecraft";
    }

    /**
     * Returns everything after the first colon, the whole id when there is no colon, and "" for
     * null or blank.
     */
    private String path(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return "";
        }
        int colon = identifier.indexOf(':');
        return colon >= 0 ? identifier.substring(colon + 1) : identifier;
    }

    /**
     * A 16x16 checkerboard of 4x4 blocks in two colors, alternating by (x/4 + y/4) parity.
     */
    private static BufferedImage createMissingTexture() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                boolean dark = ((x / 4) + (y / 4)) % 2 == 0;
                image.setRGB(x, y, dark ? 0xFFFF00FF : 0xFF111111);
            }
        }
        return image;
    }

    private static Map<String, Integer> createDyeColors() {
        LinkedHashMap<String, Integer> colors = new LinkedHashMap<>();
        colors.put("white", 0xF9FFFE);
        colors.put("orange", 0xF9801D);
        colors.put("magenta", 0xC74EBD);
        colors.put("light_blue", 0x3AB3DA);
        colors.put("yellow", 0xFED83D);
        colors.put("lime", 0x80C71F);
        colors.put("pink", 0xF38BAA);
        colors.put("gray", 0x474F52);
        colors.put("light_gray", 0x9D9D97);
        colors.put("cyan", 0x169C9C);
        colors.put("purple", 0x8932B8);
        colors.put("blue", 0x3C44AA);
        colors.put("brown", 0x835432);
        colors.put("green", 0x5E7C16);
        colors.put("red", 0xB02E26);
        colors.put("black", 0x1D1D21);
        return Map.copyOf(colors);
    }

    private static Map<String, Integer> createPotionColors() {
        LinkedHashMap<String, Integer> colors = new LinkedHashMap<>();
        colors.put("minecraft:water", 0x385DC6);
        colors.put("minecraft:mundane", 0x4A4217);
        colors.put("minecraft:thick", 0x46467F);
        colors.put("minecraft:awkward", 0x3D3752);
        colors.put("minecraft:night_vision", 0x1f1fa1);
        colors.put("minecraft:invisibility", 0x7f8392);
        colors.put("minecraft:leaping", 0x22ff4c);
        colors.put("minecraft:fire_resistance", 0xe49a3a);
        colors.put("minecraft:swiftness", 0x7cafc6);
        colors.put("minecraft:slowness", 0x5a6c81);
        colors.put("minecraft:turtle_master", 0x5A6523);
        colors.put("minecraft:water_breathing", 0x2e5299);
        colors.put("minecraft:healing", 0xf82423);
        colors.put("minecraft:harming", 0x430a09);
        colors.put("minecraft:poison", 0x4e9331);
        colors.put("minecraft:regeneration", 0xcd5cab);
        colors.put("minecraft:strength", 0x932423);
        colors.put("minecraft:weakness", 0x484d48);
        colors.put("minecraft:luck", 0x339900);
        colors.put("minecraft:slow_falling", 0xF6F3F0);
        colors.put("minecraft:wind_charged", 0xB7D4DA);
        colors.put("minecraft:weaving", 0x7B5EDB);
        colors.put("minecraft:oozing", 0x5FD15C);
        colors.put("minecraft:infested", 0x8C6E5A);
        return Map.copyOf(colors);
    }
}
