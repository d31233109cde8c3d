/*
 * Renders a clickable card for an online resource: title, authors, a two-line wrapped description,
 * download and follower counts, an icon and, once hovered, a banner. Icon and banner load lazily
 * from the draw pass: a draw starts a download, decoding and downscaling run on a shared
 * two-thread pool, and the result is stored in a field that later frames read. Clicks run the open
 * callback or, with Shift held and both an instance and a provider present, the quick download or
 * update callback. Installed, selected and override state choose the accent color and the action
 * label, and cleanup marks the widget disposed so late image results are dropped.
 */
package beldavex.rebase.ui.widgets.resources;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.Notification;

public class OnlineResourceWidget extends AnimatedWidget {
	/**
	 * The icon is decoded to at most 64x64 but drawn at 48x48 in drawContent.
	 */
	private static final int ICON_TARGET_SIZE = 64;
	private static final int BANNER_TARGET_WIDTH = 640;
	private static final int BANNER_TARGET_HEIGHT = 200;
	/**
	 * Shared by every widget, so at most two decodes run at once however many cards are visible;
	 * daemon threads keep pending decodes from holding the JVM open.
	 */
	private static final ExecutorService IMAGE_DECODE_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable);
		thread.setName("OnlineResourceWidget-ImageDecode");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Null when the widget was built from a ResourceCardModel directly, so getResource may return
	 * null.
	 */
	private final OnlineResource resource;
	private final ResourceCardModel card;
	private final Instance instance;
	private final IResourceProvider provider;
	/**
	 * Written from the decode pool's callback and read by drawContent, which copies it to a local
	 * once per frame.
	 */
	private BufferedImage icon;
	private BufferedImage banner;
	private final BufferedImage downloadIcon = ImageUtils.loadIcon("download.png");
	private final BufferedImage favoriteIcon = ImageUtils.loadIcon("heart.png");
	private final BufferedImage installedIcon = ImageUtils.loadIcon("checkmark.png");
	private final BufferedImage updateIcon = ImageUtils.loadIcon("update.png");
	private final Runnable onModelClick;
	private final Runnable onQuickDownload;
	private final Runnable onQuickUpdate;
	private InstanceResource installedResource;
	/**
	 * While true it shows the "Installed" label and blocks the shift-click download;
	 * setInstalledResource clears it once a real installed resource arrives.
	 */
	private boolean justInstalled;
	private boolean selected;
	/**
	 * Used only when the card is not selected and the installed-state accent does not apply.
	 */
	private Accent accentOverride;
	/**
	 * Image callbacks check this so a result that finishes after cleanup is discarded; volatile
	 * because those callbacks run on other threads.
	 */
	private volatile boolean disposed;
	/**
	 * Set before the async load starts so later frames do not start a second download; it stays
	 * set after a failed load, so that URL is not retried.
	 */
	private volatile boolean iconLoadRequested;
	private volatile boolean bannerLoadRequested;

	private final Accent ACCENT_NICE = ThemeManager.getAccent("nice");
	private final Accent ACCENT_CALM = ThemeManager.getAccent("calm");
	private final Accent ACCENT_DEFAULT = ThemeManager.getDefaultAccent();

	public OnlineResourceWidget(
		OnlineResource resource,
		Consumer<OnlineResource> onClick,
		Instance instance,
		IResourceProvider provider,
		InstanceResource installedResource,
		Runnable refreshCallback,
		Runnable onQuickDownload,
		Runnable onQuickUpdate
) {
		// Wraps the consumer in a Runnable bound to this resource and keeps the resource so
		// getResource can return it.
		this(
			ResourceCardModel.fromOnlineResource(resource),
			() -> onClick.accept(resource),
			instance,
			provider,
			installedResource,
			refreshCallback,
			onQuickDownload,
			onQuickUpdate,
			resource
		);
	}

	public OnlineResourceWidget(
		ResourceCardModel card,
		Runnable onClick,
		Instance instance,
		IResourceProvider provider,
		InstanceResource installedResource,
		Runnable refreshCallback,
		Runnable onQuickDownload,
		Runnable onQuickUpdate
	) {
		this(card, onClick, instance, provider, installedResource, refreshCallback, onQuickDownload, onQuickUpdate, null);
	}

	private OnlineResourceWidget(
		ResourceCardModel card,
		Runnable onClick,
		Instance instance,
		IResourceProvider provider,
		InstanceResource installedResource,
		Runnable refreshCallback,
		Runnable onQuickDownload,
		Runnable onQuickUpdate,
		OnlineResource resource
	) {
		// Starts at 200x60 at the origin; drawContent lays everything out from getX, getY,
		// getWidth and getHeight, so resizing moves the whole layout.
		super(0, 0, 200, 60, card.title());
		setCursorHoverReactive(true);
		this.card = card;
		this.resource = resource;
		this.onModelClick = onClick;
		this.instance = instance;
		this.provider = provider;
		this.installedResource = installedResource;
		this.onQuickDownload = onQuickDownload;
		this.onQuickUpdate = onQuickUpdate;
		this.animateElevation = true;
		this.justInstalled = false;
		this.selected = false;
		this.disposed = false;
		this.iconLoadRequested = false;
		this.bannerLoadRequested = false;

	}

	/**
	 * Clearing the flags lets later draws request images again, but those results are still
	 * dropped because disposed stays true.
	 */
	public void cleanup() {
		disposed = true;
		icon = null;
		banner = null;
		iconLoadRequested = false;
		bannerLoadRequested = false;
	}



	/**
	 * Called every frame; it returns early while a load is pending, once the icon exists, or when
	 * the card has no icon URL.
	 */
	private void ensureIconLoaded() {
		if (iconLoadRequested) return;
		if (icon != null) return;
		if (card.iconUrl() == null || card.iconUrl().isBlank()) return;

		iconLoadRequested = true;
		loadScaledRemoteImage(card.iconUrl(), ICON_TARGET_SIZE, ICON_TARGET_SIZE).thenAccept(img -> {
			// A null image means the download or decode failed; the field stays null and the
			// placeholder square keeps drawing.
			if (disposed || img == null) return;
			icon = img;

		});
	}

	private void ensureBannerLoaded() {
		if (bannerLoadRequested) return;
		if (banner != null) return;
		if (card.bannerUrl() == null || card.bannerUrl().isBlank()) return;

		bannerLoadRequested = true;
		loadScaledRemoteImage(card.bannerUrl(), BANNER_TARGET_WIDTH, BANNER_TARGET_HEIGHT).thenAccept(img -> {
			if (disposed || img == null) return;
			banner = img;

		});
	}

	/**
	 * The download finishes, then decoding and scaling move onto IMAGE_DECODE_EXECUTOR; a failure
	 * in either stage gives a null result instead of an exceptional future.
	 */
	private CompletableFuture<BufferedImage> loadScaledRemoteImage(String url, int maxWidth, int maxHeight) {
		if (url == null || url.isBlank()) return CompletableFuture.completedFuture(null);
		return HttpUtils.downloadToMemory(url)
				.thenApplyAsync(bytes -> decodeScaledImage(bytes, maxWidth, maxHeight), IMAGE_DECODE_EXECUTOR)
				.exceptionally(ignored -> null);
	}

	private BufferedImage decodeScaledImage(byte[] bytes, int maxWidth, int maxHeight) {
		if (bytes == null || bytes.length == 0) return null;
		try (ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes); ImageInputStream imageStream = ImageIO.createImageInputStream(byteStream)) {
			if (imageStream == null) return null;
			// Only the first reader that accepts the format is tried.
			Iterator<ImageReader> readers = ImageIO.getImageReaders(imageStream);
			if (!readers.hasNext()) return null;
			ImageReader reader = readers.next();
			try {
				// Seek-forward-only with metadata ignored, since only the first image's pixels are
				// needed.
				reader.setInput(imageStream, true, true);
				// Width and height come from the header, so subsampling is chosen before any
				// pixels are decoded.
				int sourceWidth = reader.getWidth(0);
				int sourceHeight = reader.getHeight(0);
				ImageReadParam readParam = reader.getDefaultReadParam();
				int subsampling = calculateSubsampling(sourceWidth, sourceHeight, maxWidth, maxHeight);
				// Subsampling keeps every Nth pixel in each direction to cut memory for large
				// sources; scaleDown then makes the exact fit.
				if (subsampling > 1) readParam.setSourceSubsampling(subsampling, subsampling, 0, 0);
				BufferedImage decoded = reader.read(0, readParam);
				return scaleDown(decoded, maxWidth, maxHeight);
			} finally {
				reader.dispose();
			}
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Flooring the ratio keeps the subsampled image at least as large as the target along the
	 * limiting axis. For a 1920x1080 banner into 640x200 the ratios are 3.0 and 5.4, so the factor
	 * is 5 and the decode is 384x216.
	 */
	private int calculateSubsampling(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
		if (sourceWidth <= 0 || sourceHeight <= 0) return 1;
		float widthRatio = maxWidth > 0 ? (float) sourceWidth / (float) maxWidth : 1f;
		float heightRatio = maxHeight > 0 ? (float) sourceHeight / (float) maxHeight : 1f;
		float ratio = Math.max(widthRatio, heightRatio);
		if (ratio <= 1f) return 1;
		int subsampling = (int) Math.floor(ratio);
		return Math.max(1, subsampling);
	}

	/**
	 * Returns the source unchanged when it already fits and never upscales; otherwise it scales by
	 * the smaller ratio. For 384x216 into 640x200 the ratios are 1.667 and 0.926, so 0.926 gives
	 * 356x200.
	 */
	private BufferedImage scaleDown(BufferedImage source, int maxWidth, int maxHeight) {
		if (source == null) return null;
		int width = source.getWidth();
		int height = source.getHeight();
		if (width <= 0 || height <= 0) return source;
		if (width <= maxWidth && height <= maxHeight) return source;
		float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
		// Math.max(1, ...) keeps an extreme aspect ratio from producing a zero size, which
		// BufferedImage rejects.
		int targetWidth = Math.max(1, Math.round(width * ratio));
		int targetHeight = Math.max(1, Math.round(height * ratio));
		BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
		graphics.dispose();
		return scaled;
	}

	/**
	 * Cache for wrapText output, rebuilt only when textWidth changes; card is final, so the
	 * description cannot change underneath it.
	 */
	private String[] wrappedDescription = null;
	private int lastWrappedWidth = -1;

	@Override
	protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
		// The icon is requested on the first draw, the banner only once the card is hovered.
		ensureIconLoaded();
		if (hovered) ensureBannerLoaded();

		int iconSize = 48;
		int textX = getX() + iconSize + 10;
		int textWidth = getWidth() - iconSize - 15;

		BufferedImage currentBanner = banner;
		// Target width for the hover gradient animation: a third of the card without a banner, 1
		// with one.
		int expandedGradientWidth = (currentBanner == null) ? (getWidth() / 3) : 1;

		float elevationOffset = elevationOffsets.getOrDefault(this.hashCode(), 0f);
		// The target is 1 when not hovered and 0 when hovered; it becomes the alpha of a bgColor
		// overlay below, so the banner fades in on hover.
		float bannerReveal = ThemeManager.getAnimatedValue(uuid.hashCode() + (card.description() != null ? card.description().hashCode() : 0), hovered ? 0f : 1f, 0.2);
		int animatedGradientWidth = ThemeManager.getAnimatedValue(uuid.hashCode() + 143, hovered ? expandedGradientWidth : 0, hovered ? 1 : 1.5);

		int globalTextColor = ThemeManager.getColor(ThemeColor.text);
		int globalDarkTextColor = ThemeManager.getColor(ThemeColor.textDark);

		if (currentBanner != null) {
			ctx.enableScissor(getX() + 1, getY() + 2 + elevationOffset, getX() + getWidth() - 1, getY() + getHeight() - 1 + elevationOffset);
			// Cover fit: the banner fills the card and the scissor cuts off the excess. A 200x60
			// card (aspect 3.33) with a 640x200 banner (3.2) draws the banner 200 wide and 62.5
			// high, shifted up by 1.25.
			float widgetAspect = (float) getWidth() / getHeight();
			float bannerAspect = (float) currentBanner.getWidth() / currentBanner.getHeight();
			float drawHeight, drawWidth, drawX, drawY;
			if (bannerAspect > widgetAspect) {
				drawHeight = getHeight();
				drawWidth = drawHeight * bannerAspect;
				drawX = getX() + (getWidth() - drawWidth) / 2f;
				drawY = getY();
			} else {
				drawWidth = getWidth();
				drawHeight = drawWidth / bannerAspect;
				drawX = getX();
				drawY = getY() + (getHeight() - drawHeight) / 2f;
			}
			ctx.drawBufferedImage(currentBanner, drawX, drawY, drawWidth, drawHeight);
			int overlayAlpha = (int) (bannerReveal * 255);
			int overlayColor = (overlayAlpha << 24) | (bgColor & 0x00FFFFFF);
			// The extra 1 on the right edge covers the pixel lost when floats are truncated to
			// ints.
			ctx.fill((int) drawX, (int) drawY, (int) (drawX + drawWidth + 1f), (int) (drawY + drawHeight), overlayColor);
			int transparentBg = bgColor & 0x00FFFFFF;
			// Fades from transparent to bgColor between the animated offset and the right edge so
			// text stays readable over the banner.
			ctx.fillGradient(getX() + animatedGradientWidth, getY() + 1, getX() + getWidth(), getY() + getHeight() - 1, transparentBg, bgColor, true);
			ctx.disableScissor();
		}

		// Precedence is selected, then installed state when quick actions are possible (nice if an
		// update exists, calm otherwise), then the override, then the default; the label block
		// below can still set calm for selected or justInstalled.
		if (selected) {
			accentType = ACCENT_CALM;
		} else if (canQuickDownload() && installedResource != null) {
			if (installedResource.availableUpdate != null) accentType = ACCENT_NICE;
			else accentType = ACCENT_CALM;
		} else if (accentOverride != null) {
			accentType = accentOverride;
		} else {
			accentType = ACCENT_DEFAULT;
		}

		BufferedImage currentIcon = icon;
		if (currentIcon != null) {
			ctx.drawBufferedImage(currentIcon, getX() + 5, getY() + (getHeight() - iconSize) / 2f, iconSize, iconSize);
			// The badge uses the update icon only when an installed copy has an update, and the
			// checkmark otherwise, including the selected-only and justInstalled cases.
			if (selected || installedResource != null || justInstalled) {
				BufferedImage statusIcon = (installedResource != null && installedResource.availableUpdate != null) ? updateIcon : installedIcon;
				// Status badge in the bottom-right corner of the icon
				ctx.drawPixelArt(statusIcon, getX() + 5 + iconSize - 12, getY() + (getHeight() - iconSize) / 2f + iconSize - 12, 10, 10);
			}
		} else {
			// Semi-transparent black placeholder while the icon is missing, still loading or
			// failed.
			ctx.fill(getX() + 5, getY() + (getHeight() - iconSize) / 2, getX() + 5 + iconSize, getY() + (getHeight() - iconSize) / 2 + iconSize, 0x80000000);
		}

		// Clips title, authors and description to the card interior so long text does not spill
		// out.
		ctx.enableScissor(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1);
		String title = card.title() != null ? card.title() : "Unknown";
		ctx.drawText(title, textX, getY() + 6, globalTextColor, Config.shadow);
		String authorsText = "by ";
		if (card.authors() != null && !card.authors().isEmpty()) authorsText += String.join(", ", card.authors());
		else authorsText += "Unknown";
		ctx.drawText(authorsText, textX, getY() + 18, globalDarkTextColor, Config.shadow);

		if (card.description() != null) {
			// Keep wrappedDescription source untouched; colors are applied at draw time.
			if (wrappedDescription == null || lastWrappedWidth != textWidth) {
				wrappedDescription = wrapText(card.description(), textWidth);
				lastWrappedWidth = textWidth;
			}
			// On hover each line animates toward a nearly transparent gray, so the description
			// fades out and frees the row at y+30 where the stats are drawn.
			for (int i = 0; i < wrappedDescription.length; i++) {
				int targetColor = hovered ? globalTextColor : globalDarkTextColor;
				ctx.drawText(wrappedDescription[i], textX, getY() + 30 + (i * 11), ThemeManager.getAnimatedColor(uuid.hashCode() + i + wrappedDescription[i].hashCode(), hovered ? 0x04888888 : targetColor), Config.shadow);
			}
		}
		ctx.disableScissor();

		// For example, 1500 becomes "1.5k".
		String downloads = formatCount(card.downloads());
		String followers = formatCount(card.followers());
		int downloadsWidth = beldavex.rescreen.render.TextRenderer.tr.getWidth(downloads);
		int followersWidth = beldavex.rescreen.render.TextRenderer.tr.getWidth(followers);
		int statsIconSize = 8, iconTextGap = 2, statGap = 6, statsY = getY() + 30;
		// Animates toward the text color on hover and toward transparent bgColor otherwise; the
		// stats and the action label share it, so both fade in with hover.
		int secondTextColor = ThemeManager.getAnimatedColor(uuid.hashCode() + "Click To Open".hashCode(), hovered ? globalTextColor : bgColor & 0x00FFFFFF);
		// Stats are skipped only when the animated color is exactly 0.
		if (secondTextColor != 0) {
			int cursorX = textX;
			int downloadsTotal = statsIconSize + iconTextGap + downloadsWidth;
			// A stat is drawn only if it fits within textWidth: followers are dropped first, and
			// both are dropped when downloads alone does not fit.
			if (downloadsTotal <= textWidth) {
				if (hovered) ctx.drawPixelArt(downloadIcon, cursorX, statsY, statsIconSize, statsIconSize);
				cursorX += statsIconSize + iconTextGap;
				ctx.drawText(downloads, cursorX, statsY, secondTextColor, Config.shadow);
				cursorX += downloadsWidth + statGap;
				int followersTotal = statsIconSize + iconTextGap + followersWidth;
				if ((cursorX - textX) + followersTotal <= textWidth) {
					if (hovered) ctx.drawPixelArt(favoriteIcon, cursorX, statsY, statsIconSize, statsIconSize);
					cursorX += statsIconSize + iconTextGap;
					ctx.drawText(followers, cursorX, statsY, secondTextColor, Config.shadow);
				}
			}
		}

		// 1. Selected always wins the label
		// 2. Otherwise justInstalled shows the "Installed" label
		// 3. With Shift held and quick download available, show the quick action
		String actionText;
		if (selected) {
			actionText = "Selected";
			accentType = ACCENT_CALM;
		} else if (justInstalled) {
			actionText = "Installed";
			accentType = ACCENT_CALM;
		} else if (hasShiftDown() && canQuickDownload()) {
			if (installedResource != null) {
				if (installedResource.availableUpdate != null) {
					actionText = "Shift+Click to Update";
				} else {
					actionText = "Installed";
				}
			} else {
				actionText = "Shift+Click to Download";
			}
		} else {
			actionText = "Click To View";
		}

		// The final argument, Config.shadow in the other calls, here follows hovered.
		ctx.drawText(actionText, textX, getY() + getHeight() - 12, secondTextColor, hovered);
	}

	@Override
	public void onClick(double mouseX, double mouseY, int button) {
		// Only button 0 acts; any other button is ignored.
		if (button != 0) return;

		// Uses the same condition as the label in drawContent, so the label shown matches the
		// action taken.
		if (hasShiftDown() && canQuickDownload()) {
			if (installedResource != null) {
				if (installedResource.availableUpdate != null && onQuickUpdate != null) {
					onQuickUpdate.run();
				} else {
					// Also reached when an update exists but no update callback was supplied.
					new Notification("Already Installed", card.title() + " is already up-to-date.", Notification.Type.INFO);
				}
			} else {
				// justInstalled blocks a repeat download until setInstalledResource replaces it
				// with a real installed resource.
				if (!justInstalled && onQuickDownload != null) {
					onQuickDownload.run();
				}
			}
		} else {
			onModelClick.run();
		}
	}

	/**
	 * Quick actions need both a target instance and a provider.
	 */
	private boolean canQuickDownload() {
		return instance != null && provider != null;
	}

	public OnlineResource getResource() {
		return resource;
	}

	public ResourceCardModel getCard() {
		return card;
	}

	public void setInstalledResource(InstanceResource installedResource) {
		this.installedResource = installedResource;
		if (this.installedResource != null) {
			this.justInstalled = false;
		}
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setAccentOverride(Accent accentOverride) {
		this.accentOverride = accentOverride;
	}

	/**
	 * Normalizes newlines, then fills at most two lines one char at a time by measured width; text
	 * that overflows the first line continues on the second, and overflow on the second is trimmed
	 * to fit with "...". Empty raw lines add nothing, so "a\n\nb" gives "a" and "b".
	 */
	private String[] wrapText(String text, int maxWidth) {
		if (text == null) return new String[0];
		String ellipsis = "...";
		List<String> result = new ArrayList<>();

		// Normalize newlines to '\n'
		String normalized = text.replace("\r\n", "\n").replace("\r", "\n");
		String[] rawLines = normalized.split("\n", -1);

		boolean overflow = false;

		for (String rawLine : rawLines) {
			// Stop if we already have 2 lines
			if (result.size() >= 2) {
				overflow = true;
				break;
			}

			StringBuilder current = new StringBuilder();
			for (int i = 0; i < rawLine.length(); i++) {
				char c = rawLine.charAt(i);
				String test = current.toString() + c;
				if (beldavex.rescreen.render.TextRenderer.tr.getWidth(test) > maxWidth) {
					if (result.isEmpty()) {
						// Move to 2nd line
						result.add(current.toString());
						current = new StringBuilder(String.valueOf(c));
					} else {
						// Trim and add ellipsis on 2nd line
						while (!current.isEmpty() && beldavex.rescreen.render.TextRenderer.tr.getWidth(current + ellipsis) > maxWidth) {
							current.deleteCharAt(current.length() - 1);
						}
						current.append(ellipsis);
						result.add(current.toString());
						return result.toArray(new String[0]);
					}
				} else {
					current.append(c);
				}
			}
			if (!current.isEmpty()) {
				result.add(current.toString());
			}
		}

		// If we reached the limit of 2 lines but there was still text left,
		// or if we had many lines and only kept the first 2.
		if (overflow) {
			// The list is non-empty here, because overflow is only set once two lines have been
			// added.
			String last = result.getLast();
			if (!last.endsWith(ellipsis)) {
				StringBuilder sb = new StringBuilder(last);
				while (!sb.isEmpty() && beldavex.rescreen.render.TextRenderer.tr.getWidth(sb + ellipsis) > maxWidth) {
					sb.deleteCharAt(sb.length() - 1);
				}
				sb.append(ellipsis);
				result.set(result.size() - 1, sb.toString());
			}
		}

		return result.toArray(new String[0]);
	}
	/**
	 * exp is the power of 1000 (1 for thousands, 2 for millions) and picks the suffix letter;
	 * 2,500,000 gives exp 2, then 2.5 and "2.5M".
	 */
	private String formatCount(long count) {
		if (count < 1000) return String.valueOf(count);
		int exp = (int) (Math.log(count) / Math.log(1000));
		return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
	}
}
