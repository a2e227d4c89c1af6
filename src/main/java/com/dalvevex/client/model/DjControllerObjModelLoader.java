/*
 * Reads the DJ controller's OBJ meshes and per-variant MTL colour palettes during a resource
 * reload, and swaps matching dalvevex block and item models for meshes built from that data. The
 * reload path runs loadAsync first, which calls PreparedData.load to parse the files into a
 * PreparedData. The apply step then stores that data in currentData and registers a model modifier
 * that wraps each matching model in a DjUnbakedModel. At bake time, DjUnbakedModel calls
 * PreparedData.bake, which caches one triangle mesh per model kind and transformation matrix.
 * Colour is carried per triangle as a tint index equal to its material index; DjMaterialTint,
 * color and collectColors read the palette for that index from currentData.
 */
package com.dalvevex.client.model;

import com.mojang.math.Transformation;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.dalvevex.DalveVex;
import com.dalvevex.block.DjControllerBlock;
import com.dalvevex.block.DjControllerVariant;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.MeshQuadCollection;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.color.item.ItemTintSources;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class DjControllerObjModelLoader {
	/**
	 * Used as the only texture slot, "particle". Its sprite supplies the single UV point that
	 * every baked vertex samples.
	 */
	private static final Identifier WHITE_TEXTURE = DalveVex.id("block/dj_material_base");
	private static final Identifier WORLD_OBJ = resource("models/block/dj_controller.obj");
	private static final Identifier ITEM_OBJ = resource("models/block/dj_controller_item_lod.obj");
	/**
	 * Added to OBJ z for the world model only, before rotation. For example, a vertex at z=0.4
	 * becomes 0.5, which is centred to 0.0 before the matrix is applied.
	 */
	private static final float WORLD_LOCAL_FRONT_OFFSET = 0.1F;
	private static final ItemTransforms ITEM_TRANSFORMS = createItemTransforms();
	/**
	 * Written by the reload apply step and read by color, collectColors and the tint source.
	 * Before the first reload it is empty, so colour lookups return opaque white and collectColors
	 * adds nothing.
	 */
	private static volatile PreparedData currentData = PreparedData.empty();

	private DjControllerObjModelLoader() {
	}

	public static void register() {
		ItemTintSources.ID_MAPPER.put(DalveVex.id("dj_material"), DjMaterialTint.CODEC);
		// The second lambda receives the future's result from loadAsync. The modifier captures
		// that same data, so models baked for this reload use its geometry and bake cache.
		PreparableModelLoadingPlugin.register(DjControllerObjModelLoader::loadAsync, (data, context) -> {
			currentData = data;
			context.modifyModelOnLoad().register((model, loadContext) -> {
				ResolvedModel resolved = resolve(loadContext.id());
				// Ids that resolve to nothing keep the model they were loaded with.
				if (resolved == null) {
					return model;
				}
				return new DjUnbakedModel(data, resolved.item());
			});
		});
	}

	public static int color(DjControllerVariant variant, int materialIndex) {
		// Falls back to opaque white 0xffffffff when the variant has no palette or the index is
		// outside it.
		return currentData.color(variant, materialIndex);
	}

	public static void collectColors(DjControllerVariant variant, IntList colors) {
		// Appends the variant's ARGB colours in MTL declaration order, which is the same order the
		// tint indices use.
		int[] palette = currentData.colors.get(variant);
		if (palette == null) {
			return;
		}
		for (int color : palette) {
			colors.add(color);
		}
	}

	private static CompletableFuture<PreparedData> loadAsync(PreparableReloadListener.SharedState state,
			Executor executor) {
		// Checked IOExceptions cannot escape a Supplier, so any parse failure is wrapped and
		// completes the returned future exceptionally.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return PreparedData.load(state.resourceManager());
			} catch (IOException | RuntimeException exception) {
				throw new CompletionException(
						"Could not load DalveVex DJ OBJ models", exception
				);
			}
		}, executor);
	}

	private static ResolvedModel resolve(Identifier id) {
		if (!DalveVex.MODID.equals(id.getNamespace())) {
			return null;
		}
		String path = id.getPath();
		// Only dalvevex ids under item/ or block/ whose remaining path equals a variant registry
		// id are replaced; all other models pass through unchanged.
		boolean item = path.startsWith("item/");
		String registryPath;
		if (item) {
			registryPath = path.substring("item/".length());
		} else if (path.startsWith("block/")) {
			registryPath = path.substring("block/".length());
		} else {
			return null;
		}
		// Only the item/block flag is kept. All variants share the same geometry, and the variant
		// only changes colours through the tint index.
		return variantByRegistryId(registryPath) == null
				? null
				: new ResolvedModel(item);
	}

	private static DjControllerVariant variantByRegistryId(String registryId) {
		for (DjControllerVariant variant : DjControllerVariant.values()) {
			if (variant.getRegistryId().equals(registryId)) {
				return variant;
			}
		}
		return null;
	}

	private static Identifier resource(String path) {
		return DalveVex.id(path);
	}

	/**
	 * Rotations are in degrees and translations in sixteenths of a block. The fifth and ninth
	 * constructor slots get no transform.
	 */
	private static ItemTransforms createItemTransforms() {
		ItemTransform thirdRight = transform(70, 45, 0, 0, 2.5f, 0, 0.213f);
		ItemTransform thirdLeft = transform(70, 225, 0, 0, 2.5f, 0, 0.213f);
		ItemTransform firstRight = transform(0, 45, 0, 0, 2, 0, 0.253f);
		ItemTransform firstLeft = transform(0, 225, 0, 0, 2, 0, 0.253f);
		ItemTransform gui = transform(30, 225, 0, 0, 0.5f, 0, 0.367f);
		ItemTransform ground = transform(0, 0, 0, 0, 2.5f, 0, 0.167f);
		ItemTransform fixed = transform(0, 180, 0, 0, 0.5f, 0, 0.3f);
		return new ItemTransforms(
				thirdLeft,
				thirdRight,
				firstLeft,
				firstRight,
				ItemTransform.NO_TRANSFORM,
				gui,
				ground,
				fixed,
				ItemTransform.NO_TRANSFORM
		);
	}

	private static ItemTransform transform(
			float rotX,
			float rotY,
			float rotZ,
			float translateX,
			float translateY,
			float translateZ,
			float scale
	) {
		// Pixel translations become block units here. For example, translateY 2.5 gives 0.15625.
		return new ItemTransform(
				new Vector3f(rotX, rotY, rotZ),
				new Vector3f(translateX / 16f, translateY / 16f, translateZ / 16f),
				new Vector3f(scale, scale, scale)
		);
	}

	private static QuadCollection bakeGeometry(
			Geometry geometry,
			boolean item,
			Transformation transformation,
			TextureAtlasSprite sprite
	) {
		// The copy gives an independent matrix. The normal matrix is the inverse transpose of its
		// 3x3 part, so normals stay perpendicular to surfaces under non-uniform scale.
		Matrix4f matrix = new Matrix4f(transformation.getMatrix());
		Matrix3f normalMatrix = new Matrix3f(matrix).invert().transpose();
		MutableMesh mesh = Renderer.get().mutableMesh();
		QuadEmitter emitter = mesh.emitter();
		// Every vertex uses the sprite's centre UV, so the texture contributes one texel colour
		// and the tint supplies the material colour.
		float u = (sprite.getU0() + sprite.getU1()) * 0.5f;
		float v = (sprite.getV0() + sprite.getV1()) * 0.5f;
		// Each entry of materials is one triangle, and positions and normals hold 9 floats per
		// triangle, so triangle t starts at t*9.
		for (int triangle = 0; triangle < geometry.materials.length; triangle++) {
			int source = triangle * 9;
			float[] transformedPositions = new float[9];
			float[] transformedNormals = new float[9];
			for (int vertex = 0; vertex < 3; vertex++) {
				int offset = source + vertex * 3;
				// Positions are moved so the block centre (0.5, 0.5, 0.5) is the origin,
				// transformed, and then moved back. This makes the model state rotate the mesh
				// about the block centre.
				Vector4f position = new Vector4f(
						geometry.positions[offset] - 0.5f,
						geometry.positions[offset + 1] - 0.5f,
						geometry.positions[offset + 2]
								+ (item ? 0.0f : WORLD_LOCAL_FRONT_OFFSET)
								- 0.5f,
						1.0f
				);
				matrix.transform(position);
				transformedPositions[vertex * 3] = position.x + 0.5f;
				transformedPositions[vertex * 3 + 1] = position.y + 0.5f;
				transformedPositions[vertex * 3 + 2] = position.z + 0.5f;

				Vector3f normal = new Vector3f(
						geometry.normals[offset],
						geometry.normals[offset + 1],
						geometry.normals[offset + 2]
				);
				normalMatrix.transform(normal).normalize();
				transformedNormals[vertex * 3] = normal.x;
				transformedNormals[vertex * 3 + 1] = normal.y;
				transformedNormals[vertex * 3 + 2] = normal.z;
			}
			// The sum of the three corner normals approximates the face direction. Its nearest
			// axis becomes the nominal face, and the material index becomes the tint index.
			float nx = transformedNormals[0] + transformedNormals[3] + transformedNormals[6];
			float ny = transformedNormals[1] + transformedNormals[4] + transformedNormals[7];
			float nz = transformedNormals[2] + transformedNormals[5] + transformedNormals[8];
			Direction direction = Direction.getApproximateNearest(nx, ny, nz);
			emitter.nominalFace(direction).tintIndex(geometry.materials[triangle]);
			// Triangles are emitted as quads whose fourth vertex repeats the third.
			for (int vertex = 0; vertex < 4; vertex++) {
				int cornerOffset = Math.min(vertex, 2) * 3;
				// The normal is quantised to 1/127 steps. The (byte) casts sign-extend each packed
				// field, so x=-1 packs to 129 and unpacks as -127/127 = -1. Corner index
				// min(vertex, 2) maps vertices 0..3 to corners 0, 1, 2, 2.
				int packedNormal = packNormal(
						transformedNormals[cornerOffset],
						transformedNormals[cornerOffset + 1],
						transformedNormals[cornerOffset + 2]
				);
				emitter.pos(
								vertex,
								transformedPositions[cornerOffset],
								transformedPositions[cornerOffset + 1],
								transformedPositions[cornerOffset + 2]
						)
						.uv(vertex, u, v)
						.color(vertex, 0xffffffff)
						.normal(vertex, (byte) packedNormal / 127.0f, (byte) (packedNormal >> 8) / 127.0f,
								(byte) (packedNormal >> 16) / 127.0f);
			}
			emitter.emit();
		}
		// The immutable copy becomes the baked quads that are shared from the bake cache.
		return new MeshQuadCollection(mesh.immutableCopy());
	}

	private static int packNormal(float x, float y, float z) {
		// Each component is clamped to [-1, 1], scaled to a signed byte, and stored in two's
		// complement in one of the low three bytes.
		int packedX = Math.round(clamp(x, -1.0f, 1.0f) * 127.0f) & 0xff;
		int packedY = Math.round(clamp(y, -1.0f, 1.0f) * 127.0f) & 0xff;
		int packedZ = Math.round(clamp(z, -1.0f, 1.0f) * 127.0f) & 0xff;
		return packedX | (packedY << 8) | (packedZ << 16);
	}

	private static Palette readPalette(
			ResourceManager resourceManager,
			DjControllerVariant variant
	) throws IOException {
		// For any variant other than ORIGINAL the file name is the registry id itself, because the
		// prefix is removed and added back. An id dj_controller_X reads dj_controller_X.mtl.
		String suffix = variant == DjControllerVariant.ORIGINAL
				? "original"
				: variant.getRegistryId().substring("dj_controller_".length());
		Identifier id = resource("models/block/dj_controller_" + suffix + ".mtl");
		// Insertion order defines material indices. A repeated newmtl name replaces the builder
		// but keeps the name's first position.
		LinkedHashMap<String, MaterialBuilder> materials = new LinkedHashMap<>();
		MaterialBuilder current = null;
		try (BufferedReader reader = reader(resourceManager, id)) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = stripComment(line);
				if (trimmed.isEmpty()) {
					continue;
				}
				// Unknown directives are skipped. A directive with too few tokens throws a
				// RuntimeException, which loadAsync wraps like an IOException.
				String[] tokens = trimmed.split("\\s+");
				switch (tokens[0]) {
					case "newmtl" -> {
						current = new MaterialBuilder();
						materials.put(tokens[1], current);
					}
					case "Kd" -> {
						requireMaterial(current, id, "Kd");
						current.red = parseFloat(tokens[1]);
						current.green = parseFloat(tokens[2]);
						current.blue = parseFloat(tokens[3]);
					}
					case "d" -> {
						requireMaterial(current, id, "d");
						current.alpha = parseFloat(tokens[1]);
					}
					case "Tr" -> {
						requireMaterial(current, id, "Tr");
						// Tr is transparency, so alpha is its complement. Whichever of d or Tr
						// comes last for a material wins.
						current.alpha = 1.0f - parseFloat(tokens[1]);
					}
					default -> {
					}
				}
			}
		}
		List<String> names = List.copyOf(materials.keySet());
		int[] argb = new int[names.size()];
		for (int index = 0; index < names.size(); index++) {
			MaterialBuilder material = materials.get(names.get(index));
			// For example, Kd 1 0.5 0 with alpha 1 gives 0xFF, 0xFF, 0x80 (127.5 rounds up) and
			// 0x00, which is 0xFFFF8000.
			argb[index] = channel(material.alpha) << 24
					| channel(material.red) << 16
					| channel(material.green) << 8
					| channel(material.blue);
		}
		return new Palette(names, argb);
	}

	private static Geometry readObj(
			ResourceManager resourceManager,
			Identifier id,
			Map<String, Integer> materialIndices
	) throws IOException {
		List<float[]> vertices = new ArrayList<>();
		List<float[]> normals = new ArrayList<>();
		FloatBuilder trianglePositions = new FloatBuilder();
		FloatBuilder triangleNormals = new FloatBuilder();
		IntBuilder triangleMaterials = new IntBuilder();
		// Faces before the first usemtl use material index 0.
		int currentMaterial = 0;
		try (BufferedReader reader = reader(resourceManager, id)) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = stripComment(line);
				if (trimmed.isEmpty()) {
					continue;
				}
				String[] tokens = trimmed.split("\\s+");
				switch (tokens[0]) {
					case "v" -> vertices.add(vector(tokens));
					case "vn" -> normals.add(vector(tokens));
					case "usemtl" -> {
						// Names are looked up in the original palette's index map, so both OBJ
						// files share one material numbering.
						Integer index = materialIndices.get(tokens[1]);
						if (index == null) {
							throw new IOException(
									"Unknown DJ material " + tokens[1] + " in " + id
							);
						}
						currentMaterial = index;
					}
					case "f" -> {
						FaceVertex[] face = new FaceVertex[tokens.length - 1];
						for (int index = 1; index < tokens.length; index++) {
							// Counts seen so far are passed, so a negative index counts back from
							// the latest v or vn line.
							face[index - 1] = faceVertex(
									tokens[index],
									vertices.size(),
									normals.size()
							);
						}
						// Fan-triangulate polygons around the first vertex.
						for (int index = 1; index + 1 < face.length; index++) {
							// For example, a five-vertex face yields (0,1,2), (0,2,3) and (0,3,4).
							// Faces with fewer than three vertices yield nothing.
							appendTriangle(
									face[0], face[index], face[index + 1], vertices, normals,
									trianglePositions, triangleNormals
							);
							triangleMaterials.add(currentMaterial);
						}
					}
					default -> {
					}
				}
			}
		}
		return new Geometry(
				trianglePositions.toArray(),
				triangleNormals.toArray(),
				triangleMaterials.toArray()
		);
	}

	private static void appendTriangle(
			FaceVertex a,
			FaceVertex b,
			FaceVertex c,
			List<float[]> vertices,
			List<float[]> normals,
			FloatBuilder positions,
			FloatBuilder outputNormals
	) {
		float[] pa = vertices.get(a.position());
		float[] pb = vertices.get(b.position());
		float[] pc = vertices.get(c.position());
		float[] faceNormal = null;
		// A face normal is computed only when some corner lacks its own vn. Corners that have one
		// keep it.
		if (a.normal() < 0 || b.normal() < 0 || c.normal() < 0) {
			faceNormal = calculateNormal(pa, pb, pc);
		}
		for (FaceVertex vertex : new FaceVertex[] { a, b, c }) {
			float[] position = vertices.get(vertex.position());
			positions.add(position[0]);
			positions.add(position[1]);
			positions.add(position[2]);
			float[] normal = vertex.normal() >= 0
					? normals.get(vertex.normal())
					: faceNormal;
			outputNormals.add(normal[0]);
			outputNormals.add(normal[1]);
			outputNormals.add(normal[2]);
		}
	}

	/**
	 * The cross product (b-a) x (c-a) gives the normal on the side from which a, b, c run
	 * counter-clockwise.
	 */
	private static float[] calculateNormal(float[] a, float[] b, float[] c) {
		Vector3f ab = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
		Vector3f ac = new Vector3f(c[0] - a[0], c[1] - a[1], c[2] - a[2]);
		ab.cross(ac).normalize();
		return new float[] { ab.x, ab.y, ab.z };
	}

	private static FaceVertex faceVertex(
			String token,
			int vertexCount,
			int normalCount
	) throws IOException {
		// The -1 limit keeps empty fields, so "4//2" splits into ["4", "", "2"]. The texture index
		// in the middle field is ignored, and a bare "4" gets no normal (-1).
		String[] indices = token.split("/", -1);
		int position = objIndex(indices[0], vertexCount);
		int normal = indices.length > 2 && !indices[2].isEmpty()
				? objIndex(indices[2], normalCount)
				: -1;
		return new FaceVertex(position, normal);
	}

	private static int objIndex(String value, int size) throws IOException {
		try {
			int index = Integer.parseInt(value);
			// OBJ indices are 1-based, or relative when negative. With size 10, 3 resolves to 2
			// and -1 resolves to 9. An index of 0 resolves to 10 and is rejected.
			int resolved = index > 0 ? index - 1 : size + index;
			if (resolved < 0 || resolved >= size) {
				throw new IOException("OBJ index out of bounds: " + value + " / " + size);
			}
			return resolved;
		} catch (NumberFormatException exception) {
			throw new IOException("Invalid OBJ index: " + value, exception);
		}
	}

	private static float[] vector(String[] tokens) {
		return new float[] {
				parseFloat(tokens[1]),
				parseFloat(tokens[2]),
				parseFloat(tokens[3])
		};
	}

	private static float parseFloat(String value) {
		return Float.parseFloat(value);
	}

	private static BufferedReader reader(
			ResourceManager resourceManager,
			Identifier id
	) throws IOException {
		Resource resource = resourceManager.getResource(id)
				.orElseThrow(() ->
						new IOException("Missing DalveVex model resource " + id)
				);
		return new BufferedReader(
				new InputStreamReader(resource.open(), StandardCharsets.UTF_8)
		);
	}

	private static String stripComment(String line) {
		int comment = line.indexOf('#');
		// Everything from the first # onward is dropped, and the rest is trimmed, so comment-only
		// lines become empty and are skipped.
		return (comment < 0 ? line : line.substring(0, comment)).trim();
	}

	private static void requireMaterial(
			MaterialBuilder material,
			Identifier id,
			String directive
	) throws IOException {
		if (material == null) {
			throw new IOException(directive + " before newmtl in " + id);
		}
	}

	private static int channel(float value) {
		return Math.round(clamp(value, 0.0f, 1.0f) * 255.0f);
	}

	private static float clamp(float value, float minimum, float maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private record DjMaterialTint(int index) implements ItemTintSource {
		/**
		 * Registered under dalvevex:dj_material. It decodes a single integer field, "index", into
		 * this record.
		 */
		private static final MapCodec<DjMaterialTint> CODEC =
				Codec.INT.fieldOf("index").xmap(DjMaterialTint::new, DjMaterialTint::index);

		@Override
		public int calculate(ItemStack stack, ClientLevel level, LivingEntity owner) {
			// Only block items whose block is a DjControllerBlock take a variant colour. Any other
			// stack gets opaque white.
			if (stack.getItem() instanceof BlockItem item
					&& item.getBlock() instanceof DjControllerBlock controller) {
				return color(controller.getVariant(), index);
			}
			return 0xffffffff;
		}

		@Override
		public MapCodec<DjMaterialTint> type() {
			return CODEC;
		}
	}

	private record ResolvedModel(boolean item) {
	}

	private record Geometry(float[] positions, float[] normals, int[] materials) {
		private static Geometry empty() {
			return new Geometry(new float[0], new float[0], new int[0]);
		}
	}

	private record Palette(List<String> names, int[] argb) {
	}

	private record FaceVertex(int position, int normal) {
	}

	private static final class PreparedData {
		private final Geometry world;
		private final Geometry item;
		private final EnumMap<DjControllerVariant, int[]> colors;
		/**
		 * Shared by every bake of this reload's models. It is concurrent because computeIfAbsent
		 * may be reached from several bakes at once.
		 */
		private final Map<BakeKey, QuadCollection> baked = new ConcurrentHashMap<>();

		private PreparedData(
				Geometry world,
				Geometry item,
				EnumMap<DjControllerVariant, int[]> colors
		) {
			this.world = world;
			this.item = item;
			this.colors = colors;
		}

		private static PreparedData empty() {
			return new PreparedData(
					Geometry.empty(), Geometry.empty(), new EnumMap<>(DjControllerVariant.class)
			);
		}

		private static PreparedData load(ResourceManager resources) throws IOException {
			// The original palette is read first because its material order assigns indices to
			// both OBJ files. Every other variant must list the same names in the same order, or
			// loading fails.
			Palette original = readPalette(resources, DjControllerVariant.ORIGINAL);
			Map<String, Integer> materialIndices = new HashMap<>();
			for (int index = 0; index < original.names().size(); index++) {
				materialIndices.put(original.names().get(index), index);
			}
			Geometry world = readObj(resources, WORLD_OBJ, materialIndices);
			Geometry item = readObj(resources, ITEM_OBJ, materialIndices);
			EnumMap<DjControllerVariant, int[]> colors = new EnumMap<>(DjControllerVariant.class);
			colors.put(DjControllerVariant.ORIGINAL, original.argb());
			for (DjControllerVariant variant : DjControllerVariant.values()) {
				if (variant == DjControllerVariant.ORIGINAL) {
					continue;
				}
				Palette palette = readPalette(resources, variant);
				if (!palette.names().equals(original.names())) {
					throw new IOException(
							"DJ MTL material order differs for " + variant.getRegistryId()
					);
				}
				colors.put(variant, palette.argb());
			}
			return new PreparedData(world, item, colors);
		}

		private int color(DjControllerVariant variant, int materialIndex) {
			int[] palette = colors.get(variant);
			return palette == null || materialIndex < 0 || materialIndex >= palette.length
					? 0xffffffff
					: palette[materialIndex];
		}

		private QuadCollection bake(
				boolean itemModel,
				ModelState state,
				TextureAtlasSprite sprite
		) {
			// The key holds the model kind and a copy of the matrix values, so model states with
			// equal matrices reuse one baked mesh.
			BakeKey key = new BakeKey(itemModel, state.transformation());
			return baked.computeIfAbsent(key, ignored -> bakeGeometry(
					itemModel ? item : world,
					itemModel,
					state.transformation(),
					sprite
			));
		}
	}

	private static final class DjUnbakedModel implements UnbakedModel {
		private final PreparedData data;
		private final boolean item;

		private DjUnbakedModel(PreparedData data, boolean item) {
			this.data = data;
			this.item = item;
		}

		@Override
		public TextureSlots.Data textureSlots() {
			// The particle slot is the only texture. geometry() resolves its sprite to get the UV
			// used for baking.
			return new TextureSlots.Data.Builder().addTexture(
					"particle",
					new Material(WHITE_TEXTURE)
			).build();
		}

		@Override
		public UnbakedModel.GuiLight guiLight() {
			// Item models use front lighting in GUI rendering, and block models use side lighting.
			return item ? UnbakedModel.GuiLight.FRONT : UnbakedModel.GuiLight.SIDE;
		}

		@Override
		public ItemTransforms transforms() {
			return item ? ITEM_TRANSFORMS : ItemTransforms.NO_TRANSFORMS;
		}

		@Override
		public UnbakedGeometry geometry() {
			// Baking goes through the shared cache rather than building geometry per call.
			return (slots, baker, state, debugName) -> data.bake(
					item,
					state,
					baker.materials().resolveSlot(slots, "particle", debugName).sprite()
			);
		}
	}

	private static final class MaterialBuilder {
		/**
		 * Channels default to opaque white until Kd, d or Tr set them.
		 */
		private float red = 1.0f;
		private float green = 1.0f;
		private float blue = 1.0f;
		private float alpha = 1.0f;
	}

	private static final class BakeKey {
		private final boolean item;
		private final float[] matrix;
		private final int hash;

		private BakeKey(boolean item, Transformation transformation) {
			this.item = item;
			this.matrix = new float[16];
			transformation.getMatrix().get(matrix);
			// The hash is computed once because the matrix never changes. Arrays.equals compares
			// floats bitwise, so 0.0 and -0.0 give different keys.
			hash = 31 * Boolean.hashCode(item) + Arrays.hashCode(matrix);
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof BakeKey other
					&& (item == other.item && Arrays.equals(matrix, other.matrix));
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}

	private static final class FloatBuilder {
		/**
		 * Capacity doubles when full. toArray returns a copy trimmed to the values actually added.
		 */
		private float[] values = new float[1024];
		private int size;

		private void add(float value) {
			if (size == values.length) {
				values = Arrays.copyOf(values, values.length * 2);
			}
			values[size++] = value;
		}

		private float[] toArray() {
			return Arrays.copyOf(values, size);
		}
	}

	private static final class IntBuilder {
		/**
		 * Works like FloatBuilder, but holds int material indices, one per triangle.
		 */
		private int[] values = new int[256];
		private int size;

		private void add(int value) {
			if (size == values.length) {
				values = Arrays.copyOf(values, values.length * 2);
			}
			values[size++] = value;
		}

		private int[] toArray() {
			return Arrays.copyOf(values, size);
		}
	}
}
