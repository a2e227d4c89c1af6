/*
 * Reports the speaker screen's layout to JEI through two handlers. The screen handler turns the
 * first exclusion rectangle into the GUI bounds that JEI lays out around. The container handler
 * passes the whole exclusion list, so JEI overlays avoid every panel.
 */
package com.dalvevex.client.compat.jei;

import com.dalvevex.DalveVex;
import com.dalvevex.client.screen.DalveVexSpeakerScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.Identifier;

/**
 * JEI integration for the DalveVex speaker screen.
 *
 * <p>The screen's first exclusion area is reported to JEI as the GUI bounds, and all exclusion areas are
 * reported as extra areas JEI should keep clear.</p>
 */
public final class DalveVexJeiPlugin implements IModPlugin {
    /**
     * Plain value holder: the record's accessor names match the IGuiProperties getters, so the
     * record implements the interface with no extra code.
     */
    private record GuiProperties(
        Class<? extends Screen> screenClass,
        int guiLeft,
        int guiTop,
        int guiXSize,
        int guiYSize,
        int screenWidth,
        int screenHeight
    ) implements IGuiProperties {
    }

    @Override
    public Identifier getPluginUid() {
        return Identifier.fromNamespaceAndPath(DalveVex.MODID, "gui");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiScreenHandler(DalveVexSpeakerScreen.class, screen -> {
            // A screen with zero or negative size has no layout yet; returning null makes JEI
            // treat it as having no GUI properties for now.
            if (screen.width <= 0 || screen.height <= 0) {
                return null;
            }
            // getFirst throws on an empty list, so the screen must report at least one area. For
            // example, a panel at (100, 40) sized 176x166 becomes guiLeft 100, guiTop 40, xSize
            // 176 and ySize 166.
            Rect2i panel = screen.getGuiExclusionAreas().getFirst();
            return new GuiProperties(
                screen.getClass(),
                panel.getX(),
                panel.getY(),
                panel.getWidth(),
                panel.getHeight(),
                screen.width,
                screen.height
            );
        });
        registration.addGuiContainerHandler(DalveVexSpeakerScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(DalveVexSpeakerScreen screen) {
                return screen.getGuiExclusionAreas();
            }
        });
    }
}
