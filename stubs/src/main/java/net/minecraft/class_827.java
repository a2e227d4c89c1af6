// Stand-in for the game's BlockEntityRenderer (intermediary class_827): draws one block entity.
package net.minecraft;

public interface class_827<T extends class_2586> {
    void method_3569(T blockEntity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay);

    default boolean method_3563(T blockEntity) {
        return false;
    }

    default int method_33893() {
        return 64;
    }

    /** In range when the block's centre lies within method_33893 blocks of the camera. */
    default boolean method_33892(T blockEntity, class_243 cameraPos) {
        double distance = method_33893();
        return class_243.method_24953(blockEntity.method_11016()).squaredDistanceTo(cameraPos) < distance * distance;
    }
}
