// Stand-in of the game's render pipelines: names only, for the recording renderer.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    private RenderPipelines() {}
    public static final String GUI_TEXTURED = "gui_textured";
}
