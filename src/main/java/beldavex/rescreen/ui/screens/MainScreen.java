/*
 * Draws a translated welcome line centred in the window on top of what the base screen renders.
 */
package beldavex.rescreen.ui.screens;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.lang.Translation;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.ITextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.rescreen.ReScreen;

public class MainScreen extends ReScreen {
	
	@Override
	public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
		super.render(context, mouseX, mouseY, delta);
		String text = Translation.translatable("gui.welcome");
		int x = this.width / 2 - this.textRenderer.getWidth(text) / 2;
		int y = this.height / 2;
		ITextRenderer textRenderer = this.textRenderer;
		// 9 / 2 is integer division, so the text sits 4 pixels above the vertical middle.
		context.drawText(text, x, y - 9 / 2 , ThemeManager.getColor(ThemeColor.text), Config.shadow);
	}

}
