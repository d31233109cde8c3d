/*
 * Edits one binding in a compact panel: a scroll selector picks a mode, and a list below shows a
 * target entry and one row per input, each with a colored pin and either a text field or a toggle.
 * Clicking the target or a pin that has choices switches the list into a searchable selection
 * view; picking a choice writes it back through the callbacks and returns to the normal view.
 * Target values are remembered per mode, and input values per mode, target and input name, so
 * switching modes and back restores earlier drafts. The height comes from the visible entry count,
 * capped at seven rows, and is eased toward that value on each tick. A static map keyed by
 * animation key shares the eased height between instances that use the same key.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.util.Identifier;

/**
 * All values are read through suppliers and written through consumers, so the list is rebuilt from
 * the current supplier state whenever refresh, a mode change or a selection happens.
 */
public class CompactBindingWidget extends ItemSelectorWidget {
    /**
     * BOOLEAN inputs render as a toggle; TEXT and COMMAND render as a text field, and COMMAND
     * fields accept at most 512 characters.
     */
    public enum InputKind { TEXT, BOOLEAN, COMMAND }

    /**
     * value is the current string, typeColor fills the pin image, optionsSupplier feeds the pin's
     * selection view, and onChange receives every new value as a string.
     */
    public record BindingInput(
        String name,
        String placeholder,
        String value,
        int typeColor,
        Supplier<List<String>> optionsSupplier,
        Consumer<String> onChange,
        InputKind kind) {
        /**
         * Shorter form that defaults kind to TEXT.
         */
        public BindingInput(String name, String placeholder, String value, int typeColor,
                            Supplier<List<String>> optionsSupplier, Consumer<String> onChange) {
            this(name, placeholder, value, typeColor, optionsSupplier, onChange, InputKind.TEXT);
        }
    }

    /**
     * Caps only the rows counted toward the height; entries past seven still exist and are reached
     * by scrolling.
     */
    private static final int MAX_VISIBLE_ROWS = 7;
    private static final int PIN_SIZE = 14;
    private static final int INPUT_HEIGHT = 14;
    /**
     * Milliseconds between two clicks, measured with System.currentTimeMillis, for them to count
     * as a double click.
     */
    private static final long DOUBLE_CLICK_DELAY = 280;
    /**
     * Static, so every instance with the same animation key reads and writes the same eased
     * height.
     */
    private static final Map<String, Float> sharedHeightMap = new HashMap<>();

    private final List<String> modeOptions;
    private final Supplier<String> modeSupplier;
    private final Consumer<String> modeConsumer;
    private final Supplier<List<String>> targetOptionsSupplier;
    private final Supplier<String> targetSupplier;
    private final Consumer<String> targetConsumer;
    private final Supplier<List<BindingInput>> inputSupplier;
    private final Runnable openAction;
    private String createLabel = "";
    private BooleanSupplier createAvailable = () -> false;
    private Runnable createAction;

    private final ScrollSelectorWidget modeSelector;
    /**
     * Rows are cached by inputKey and reused across rebuilds, so an existing text field keeps its
     * widget and focus instead of being recreated.
     */
    private final Map<String, RowWidget> inputRows = new HashMap<>();
    /**
     * Maps a mode name to the last target chosen while that mode was active.
     */
    private final Map<String, String> targetMemory = new HashMap<>();
    /**
     * Keys have the form mode|targetKey|inputName; values are the last value seen or typed for
     * that input.
     */
    private final Map<String, String> inputMemory = new HashMap<>();
    /**
     * While true the list shows choices instead of the target and input rows; selectingInput null
     * means the choices are for the target.
     */
    private boolean selecting;
    private BindingInput selectingInput;
    private AnimatedWidget selectionBackButton;
    /**
     * Signature of the last built list; rebuildEntries compares against it to skip unneeded
     * rebuilds.
     */
    private String signature = "";
    private String activeMode = "";

    private long lastTargetClickTime;
    private String lastChoice = "";
    private long lastChoiceClickTime;

    /**
     * targetContentHeight is the height the entries need; animatedContentHeight is the fractional
     * height eased toward it.
     */
    private float targetContentHeight;
    private float animatedContentHeight;
    /**
     * Stays false until the constructor ends, so sizing during construction applies the height at
     * once instead of animating.
     */
    private boolean heightAnimationReady;
    /**
     * Set only around internal calls to super.setHeight, so the setHeight override lets those
     * through and ignores outside height requests.
     */
    private boolean applyingAnimatedHeight;
    private String animationKey = "";

    public static class Builder extends AnimatedWidget.Builder<CompactBindingWidget, Builder> {
        public Builder(Screen parent, List<String> modeOptions, Supplier<String> modeSupplier, Consumer<String> modeConsumer,
                       Supplier<List<String>> targetOptionsSupplier, Supplier<String> targetSupplier, Consumer<String> targetConsumer,
                       Supplier<List<BindingInput>> inputSupplier, Runnable openAction) {
            super(new CompactBindingWidget(parent, modeOptions, modeSupplier, modeConsumer, targetOptionsSupplier,
                targetSupplier, targetConsumer, inputSupplier, openAction));
        }

        /**
         * Here availability is only whether action is non-null.
         */
        public Builder createAction(String label, Runnable action) {
            widget.createLabel = label == null ? "" : label;
            widget.createAvailable = () -> action != null;
            widget.createAction = action;
            return self();
        }

        /**
         * A null availability check falls back to testing whether action is non-null.
         */
        public Builder createAction(String label, BooleanSupplier available, Runnable action) {
            widget.createLabel = label == null ? "" : label;
            widget.createAvailable = available != null ? available : () -> action != null;
            widget.createAction = action;
            return self();
        }

        public Builder animationKey(String key) {
            widget.setAnimationKey(key);
            return self();
        }

        @Override
        public Builder size(int width, int height) {
            widget.setWidth(width);
            widget.finishBuilderSizing();
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * The null checks on modeSelector in setWidth and setHeight let those overrides run before the
     * selector is assigned. Empty or null mode options become the single option "None", so mode()
     * always has an index to return.
     */
    public CompactBindingWidget(Screen parent, List<String> modeOptions, Supplier<String> modeSupplier, Consumer<String> modeConsumer,
                                Supplier<List<String>> targetOptionsSupplier, Supplier<String> targetSupplier, Consumer<String> targetConsumer,
                                Supplier<List<BindingInput>> inputSupplier, Runnable openAction) {
        super(parent);
        this.modeOptions = modeOptions == null || modeOptions.isEmpty() ? List.of("None") : new ArrayList<>(modeOptions);
        this.modeSupplier = modeSupplier;
        this.modeConsumer = modeConsumer;
        this.targetOptionsSupplier = targetOptionsSupplier;
        this.targetSupplier = targetSupplier;
        this.targetConsumer = targetConsumer;
        this.inputSupplier = inputSupplier;
        this.openAction = openAction;
        this.modeSelector = new ScrollSelectorWidget.Builder()
            .options(this.modeOptions)
            .selectedIndex(modeIndex())
            .entranceAnimation(false)
            .onChange(index -> applyMode(this.modeOptions.get(index)))
            .build();
        this.modeSelector.flat = true;
        this.modeSelector.animateElevation = false;
        this.activeMode = this.modeOptions.get(modeIndex());
        openEmbedded();
        refresh();
        // Both heights start at the size refresh produced, so the first tick has nothing to
        // animate.
        targetContentHeight = getHeight();
        animatedContentHeight = getHeight();
        heightAnimationReady = true;
    }

    /**
     * Re-reads the mode from its supplier and rebuilds only if the signature changed; otherwise it
     * just pushes current values into the cached rows.
     */
    public void refresh() {
        int index = modeIndex();
        modeSelector.setSelectedIndex(index);
        activeMode = modeOptions.get(index);
        rebuildEntries(false);
        resizeToEntries();
    }

    /**
     * Null or blank targets never match; otherwise the comparison is exact and case-sensitive.
     */
    public boolean referencesTarget(String target) {
        return target != null && !target.isBlank() && target.equals(targetValue());
    }

    @Override
    public void setWidth(int width) {
        // Once the selector exists, cached rows get current values and the height is recomputed
        // for the new width.
        super.setWidth(width);
        if (modeSelector != null) {
            refreshInputRows();
            resizeToEntries();
        }
    }

    @Override
    public void setHeight(int height) {
        // Outside calls fall through to resizeToEntries, so a caller cannot force a height that
        // differs from the entry count.
        if (applyingAnimatedHeight || modeSelector == null) {
            super.setHeight(height);
            return;
        }
        resizeToEntries();
    }

    @Override
    public void tick() {
        // The height step runs before super.tick so the rest of the tick sees the updated height.
        updateHeightAnimation();
        super.tick();
    }

    @Override
    protected int selectorViewportHeight() {
        // The viewport uses the final target height while the clip follows the animated height, so
        // entries are laid out for the final size as the widget grows or shrinks.
        return heightAnimationReady ? Math.round(targetContentHeight) : super.selectorViewportHeight();
    }

    @Override
    protected int selectorClipHeight() {
        return getHeight();
    }

    @Override
    protected AnimatedWidget headerWidget() {
        // The search field replaces the mode selector only while choices are shown.
        return selecting ? searchField : modeSelector;
    }

    @Override
    protected boolean headerUsesSearchField() {
        return selecting;
    }

    @Override
    protected boolean dynamicWidthEnabled() {
        return false;
    }

    @Override
    protected boolean alwaysVisibleEntry(AnimatedWidget widget) {
        // Keeps the Back button visible when the search text filters out other entries.
        return selecting && widget == selectionBackButton;
    }

    @Override
    protected void applyFilter() {
        // Filtering changes how many entries are visible, so the height target is recomputed.
        super.applyFilter();
        resizeToEntries();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the Escape key code
        if (selecting && keyCode == 256) {
            cancelSelection();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * An unknown or null mode falls back to index 0; with options [Flow, Menu] and a supplier
     * returning "X", the result is Flow.
     */
    private int modeIndex() {
        String mode = modeSupplier == null ? "" : modeSupplier.get();
        int index = modeOptions.indexOf(mode);
        return index >= 0 ? index : 0;
    }

    private String mode() {
        // The clamp keeps a stale selector index inside the options list.
        int index = Math.clamp(modeSelector.getSelectedIndex(), 0, modeOptions.size() - 1);
        return modeOptions.get(index);
    }

    /**
     * Drafts are captured under the previous mode before the consumer switches the mode, because
     * targetValue and the input values still belong to the old mode at that point. Then the new
     * mode's remembered target is pushed and any open selection is dropped.
     */
    private void applyMode(String mode) {
        String previousMode = activeMode == null || activeMode.isBlank() ? mode() : activeMode;
        captureDrafts(previousMode);
        if (modeConsumer != null) modeConsumer.accept(mode);
        activeMode = mode;
        restoreTarget(mode);
        selecting = false;
        selectingInput = null;
        searchField.setText("");
        searchField.setFocused(false);
        rebuildEntries(true);
        resizeToEntries();
    }

    private String targetValue() {
        String value = targetSupplier == null ? "" : targetSupplier.get();
        return value == null ? "" : value;
    }

    /**
     * A real target value is shown as is; a blank or "none" value becomes a mode-based prompt, so
     * mode "Run Flow" with an empty target shows "Select Flow".
     */
    private String targetLabel() {
        String value = targetValue();
        if (!value.isBlank() && !"none".equalsIgnoreCase(value)) return value;
        return switch (mode()) {
            case "Flow", "Run Flow" -> "Select Flow";
            case "Function", "Run Function" -> "Select Function";
            case "Menu" -> "Select Menu";
            case "Command", "Run Command" -> "Command";
            default -> mode();
        };
    }

    /**
     * Command modes never show the target entry. Other modes show it when there are choices, when
     * a real value is set, or when there are no inputs, so the list is not left empty.
     */
    private boolean shouldShowTargetEntry() {
        String currentMode = mode();
        if ("Command".equals(currentMode) || "Run Command".equals(currentMode)) return false;
        String value = targetValue();
        return hasTargetSelectionChoices()
            || (!value.isBlank() && !"none".equalsIgnoreCase(value))
            || rawInputs().isEmpty();
    }

    private List<BindingInput> rawInputs() {
        List<BindingInput> inputs = inputSupplier == null ? List.of() : inputSupplier.get();
        return inputs == null || inputs.isEmpty() ? List.of() : inputs;
    }

    /**
     * Each input passes through rememberedInput, which may replace its value from memory and call
     * onChange, so this call can change the model.
     */
    private List<BindingInput> inputs() {
        List<BindingInput> inputs = rawInputs();
        if (inputs.isEmpty()) return List.of();
        List<BindingInput> remembered = new ArrayList<>();
        for (BindingInput input : inputs) remembered.add(rememberedInput(input));
        return remembered;
    }

    private void rebuildEntries(boolean force) {
        // A selection whose choices have disappeared is dropped before the signature is built.
        if (selecting && !hasSelectionChoices()) cancelSelectionState();
        boolean showTargetEntry = shouldShowTargetEntry();
        // The signature includes input structure but no input values, so typing into a field does
        // not force a rebuild; for example "Flow|Main|speed:TEXT:...|false|true|".
        String nextSignature = mode() + "|" + targetValue() + "|" + inputSignature() + "|" + selecting + "|" + showTargetEntry + "|" + (selectingInput == null ? "" : selectingInput.name());
        if (!force && nextSignature.equals(signature)) {
            refreshInputRows();
            return;
        }
        signature = nextSignature;
        clearItems();
        beginBatch();
        if (selecting) {
            List<String> choices = selectingInput == null ? targetChoices() : inputChoices(selectingInput);
            // The selection view always starts with Back, then an optional create button for
            // target choices, then each real choice.
            addCustomEntry(backButton(), "Back Cancel Return");
            if (selectingInput == null && hasCreateAction()) addCustomEntry(createButton(), createLabel());
            for (String choice : choices) {
                if (realOption(choice)) addItem(choice, choice, choice, () -> chooseValue(choice));
            }
        } else {
            if (showTargetEntry) {
                // An openable target gets a row with a label button and an open button; otherwise
                // a single item whose click runs targetClicked.
                if (canOpenTarget()) addCustomEntry(targetRow(), targetLabel() + " Open");
                else addItem(targetLabel(), targetValue(), targetLabel(), this::targetClicked);
            }
            for (BindingInput input : inputs()) {
                addCustomEntry(inputRow(input), input.name() + " " + input.placeholder());
            }
        }
        endBatch();
        resizeToEntries();
    }

    /**
     * Records name, kind, color, placeholder and whether options exist, but not values. Calling
     * inputs here also runs its memory side effects.
     */
    private String inputSignature() {
        StringBuilder builder = new StringBuilder();
        for (BindingInput input : inputs()) {
            builder.append(input.name()).append(':').append(input.kind()).append(':').append(input.typeColor()).append(':')
                .append(input.placeholder()).append(':').append(input.optionsSupplier() != null).append('|');
        }
        return builder.toString();
    }

    /**
     * The current value comes first, followed by the supplied options without duplicates.
     */
    private List<String> targetChoices() {
        return normalizedOptions(targetOptionsSupplier == null ? List.of() : targetOptionsSupplier.get(), targetValue());
    }

    private boolean hasTargetSelectionChoices() {
        // An available create action counts as a choice even when no real options exist.
        return hasCreateAction() || hasRealOptions(targetOptionsSupplier == null ? List.of() : targetOptionsSupplier.get());
    }

    private List<String> inputChoices(BindingInput input) {
        return normalizedOptions(input.optionsSupplier() == null ? List.of() : input.optionsSupplier().get(), input.value());
    }

    /**
     * A new Back button is built on each rebuild, and its reference is stored for
     * alwaysVisibleEntry.
     */
    private IconButton backButton() {
        IconButton button = new IconButton.Builder()
            .label("Back")
            .size(getWidth(), PIN_SIZE)
            .entranceAnimation(false)
            .onClick(this::cancelSelection)
            .build();
        button.animateElevation = false;
        selectionBackButton = button;
        return button;
    }

    private IconButton createButton() {
        IconButton button = new IconButton.Builder()
            .label(createLabel())
            .size(getWidth(), PIN_SIZE)
            .entranceAnimation(false)
            .onClick(this::createTarget)
            .build();
        button.animateElevation = false;
        return button;
    }

    private String createLabel() {
        // A blank or null label becomes "Create New".
        return createLabel == null || createLabel.isBlank() ? "Create New" : createLabel;
    }

    private boolean hasCreateAction() {
        return createAction != null && createAvailable != null && createAvailable.getAsBoolean();
    }

    private boolean hasInputSelectionChoices(BindingInput input) {
        return input.optionsSupplier() != null && hasRealOptions(input.optionsSupplier().get());
    }

    /**
     * The label button starts selection or opens on double click; its "Select" hint appears only
     * when there are choices to select from.
     */
    private RowWidget targetRow() {
        IconButton targetButton = new IconButton.Builder()
            .label(targetLabel())
            .size(100, PIN_SIZE)
            .entranceAnimation(false)
            .onClick(this::targetClicked)
            .build();
        targetButton.animateElevation = false;
        targetButton.hint = hasTargetSelectionChoices() ? "Select" : "";

        SquareButtonWidget openButton = new SquareButtonWidget.Builder()
            .identifier(Identifier.icon("external"))
            .size(PIN_SIZE, PIN_SIZE)
            .entranceAnimation(false)
            .onClick(this::openTarget)
            .build();
        openButton.animateElevation = false;
        openButton.hint = "Open";

        RowWidget row = new RowWidget.Builder()
            .size(getWidth(), PIN_SIZE)
            .padding(2)
            .entranceAnimation(false)
            .addWidget(targetButton, openButton)
            .build();
        row.animateElevation = false;
        row.enableHoverColors = false;
        return row;
    }

    /**
     * A cached row is updated with the new input record, because the pin closure and values in the
     * cached widgets came from an earlier record.
     */
    private RowWidget inputRow(BindingInput input) {
        String key = inputKey(input);
        RowWidget existing = inputRows.get(key);
        if (existing != null) {
            updateInputRow(existing, input);
            return existing;
        }

        RowWidget row = new RowWidget.Builder()
            .size(getWidth(), INPUT_HEIGHT)
            .padding(2)
            .entranceAnimation(false)
            .addWidget(pinWidget(input), inputWidget(input))
            .build();
        row.animateElevation = false;
        row.enableHoverColors = false;
        inputRows.put(key, row);
        return row;
    }

    /**
     * The pin is always clickable, but hover colors appear only when it has choices; without
     * choices beginInputSelection just clears selection state.
     */
    private Widget pinWidget(BindingInput input) {
        SquareButtonWidget pin = new SquareButtonWidget.Builder()
            .image(colorImage(input.typeColor()))
            .size(PIN_SIZE, PIN_SIZE)
            .entranceAnimation(false)
            .onClick(() -> beginInputSelection(input))
            .build();
        pin.animateElevation = false;
        pin.enableHoverColors = hasInputSelectionChoices(input);
        return pin;
    }

    /**
     * Without choices the selection state is cleared without a rebuild, so the current list stays
     * as it is.
     */
    private void beginInputSelection(BindingInput input) {
        if (!hasInputSelectionChoices(input)) {
            cancelSelectionState();
            return;
        }
        selecting = true;
        selectingInput = input;
        searchField.setText("");
        searchField.setFocused(true);
        rebuildEntries(true);
        resizeToEntries();
    }

    /**
     * Both widget kinds store the new value in memory before forwarding it, so a later rebuild
     * restores the typed value. The toggle starts from Boolean.parseBoolean, so any value except a
     * case-insensitive "true" starts it off.
     */
    private Widget inputWidget(BindingInput input) {
        if (input.kind() == InputKind.BOOLEAN) {
            ToggleWidget toggle = new ToggleWidget.Builder()
                .toggled(Boolean.parseBoolean(input.value()))
                .size(42, INPUT_HEIGHT)
                .entranceAnimation(false)
                .onChange(value -> {
                    rememberInput(input, String.valueOf(value));
                    if (input.onChange() != null) input.onChange().accept(String.valueOf(value));
                })
                .build();
            toggle.animateElevation = false;
            return toggle;
        }

        TextInputWidget.Builder builder = new TextInputWidget.Builder()
            .text(input.value() == null ? "" : input.value())
            .placeholder(input.placeholder() == null || input.placeholder().isBlank() ? input.name() : input.placeholder())
            .forcePlaceholder(false)
            .size(100, INPUT_HEIGHT)
            .entranceAnimation(false)
            .onChange(value -> {
                rememberInput(input, value);
                if (input.onChange() != null) input.onChange().accept(value);
            });
        if (input.kind() == InputKind.COMMAND) builder.maxLength(512);
        TextInputWidget textInput = builder.build();
        textInput.animateElevation = false;
        return textInput;
    }

    /**
     * The pin action is rebound so clicks use the latest record. A focused text field is not
     * overwritten, so typing is not undone by a refresh. Toggle values are compared
     * case-insensitively, and a null value counts as "false".
     */
    private void updateInputRow(RowWidget row, BindingInput input) {
        for (Widget widget : row.getWidgets()) {
            if (widget instanceof SquareButtonWidget pin) {
                pin.action = () -> beginInputSelection(input);
                pin.enableHoverColors = hasInputSelectionChoices(input);
            } else if (widget instanceof TextInputWidget textInput && !textInput.isFocused()) {
                String value = input.value() == null ? "" : input.value();
                if (!value.equals(textInput.getText())) textInput.setText(value);
            } else if (widget instanceof ToggleWidget toggle) {
                String value = input.value() == null ? "false" : input.value();
                if (!String.valueOf(toggle.getValue()).equalsIgnoreCase(value)) toggle.setValue(Boolean.parseBoolean(value));
            }
        }
    }

    /**
     * Cached rows whose key matches no current input are left as they are.
     */
    private void refreshInputRows() {
        Map<String, BindingInput> byKey = new HashMap<>();
        for (BindingInput input : inputs()) byKey.put(inputKey(input), input);
        for (Map.Entry<String, RowWidget> entry : inputRows.entrySet()) {
            BindingInput input = byKey.get(entry.getKey());
            if (input != null) updateInputRow(entry.getValue(), input);
        }
    }

    /**
     * Mode and target key are part of the key, so the same input name under another mode or target
     * gets its own row.
     */
    private String inputKey(BindingInput input) {
        return mode() + ":" + bindingTargetKey() + ":" + input.name() + ":" + input.kind() + ":" + input.typeColor() + ":" + input.placeholder();
    }

    /**
     * Needs an open action, a real target value and one of the listed modes.
     */
    private boolean canOpenTarget() {
        return openAction != null && realOption(targetValue()) && switch (mode()) {
            case "Flow", "Function", "Run Flow", "Run Function", "Menu", "Open Dialog" -> true;
            default -> false;
        };
    }

    private void openTarget() {
        if (canOpenTarget()) openAction.run();
    }

    /**
     * When the first click opens the selection view, the second lands on a choice instead; so this
     * double-click path opens the target only when no choices exist and the first click only
     * recorded its time. Example: clicks at 1000 and 1200 ms differ by 200, which is within 280,
     * so openTarget runs. Resetting the time to 0 keeps a third click from pairing with the
     * second.
     */
    private void targetClicked() {
        long now = System.currentTimeMillis();
        if (now - lastTargetClickTime <= DOUBLE_CLICK_DELAY) {
            lastTargetClickTime = 0;
            openTarget();
            return;
        }
        lastTargetClickTime = now;
        if (!hasTargetSelectionChoices()) return;
        selecting = true;
        selectingInput = null;
        searchField.setText("");
        searchField.setFocused(true);
        rebuildEntries(true);
        resizeToEntries();
    }

    /**
     * The list returns to the normal view before the create action runs, so the action sees the
     * widget outside selection.
     */
    private void createTarget() {
        cancelSelectionState();
        rebuildEntries(true);
        resizeToEntries();
        if (createAction != null) createAction.run();
    }

    /**
     * Two clicks on the same choice within the delay also open the target after the value is
     * applied. For a target choice, drafts are captured under the current target before the
     * consumer changes it, so input values stay filed under the old target key.
     */
    private void chooseValue(String choice) {
        long now = System.currentTimeMillis();
        boolean doubleClick = choice != null && choice.equals(lastChoice) && now - lastChoiceClickTime <= DOUBLE_CLICK_DELAY;
        lastChoice = choice;
        lastChoiceClickTime = now;

        if (selectingInput != null) {
            rememberInput(selectingInput, choice);
            if (selectingInput.onChange() != null) selectingInput.onChange().accept(choice);
        } else if (targetConsumer != null) {
            captureDrafts(mode());
            rememberTarget(mode(), choice);
            targetConsumer.accept(choice);
        }
        selecting = false;
        selectingInput = null;
        searchField.setFocused(false);
        rebuildEntries(true);
        resizeToEntries();
        if (doubleClick) openTarget();
    }

    private void cancelSelection() {
        cancelSelectionState();
        rebuildEntries(true);
        resizeToEntries();
    }

    /**
     * Only resets state; callers rebuild the list themselves when they need the view to change.
     */
    private void cancelSelectionState() {
        selecting = false;
        selectingInput = null;
        searchField.setText("");
        searchField.setFocused(false);
    }

    private boolean hasSelectionChoices() {
        return selectingInput != null ? hasInputSelectionChoices(selectingInput) : hasTargetSelectionChoices();
    }

    /**
     * Uses rawInputs so the values stored are the model's current values, not ones already
     * replaced from memory.
     */
    private void captureDrafts(String draftMode) {
        rememberTarget(draftMode, targetValue());
        for (BindingInput input : rawInputs()) rememberInput(draftMode, input, input.value());
    }

    /**
     * Placeholder-like remembered values are removed rather than applied, and the consumer is
     * called only when the value differs from the current target.
     */
    private void restoreTarget(String mode) {
        if (targetConsumer == null) return;
        String value = targetMemory.get(mode);
        if (value == null || value.isBlank() || "none".equalsIgnoreCase(value) || "Command".equals(value) || "Commands".equals(value)) {
            targetMemory.remove(mode);
            return;
        }
        if (!value.equals(targetValue())) targetConsumer.accept(value);
    }

    private void rememberTarget(String mode, String value) {
        // Command modes and command-like values are never stored; a blank value is stored but
        // later removed by restoreTarget.
        if (mode == null || mode.isBlank() || value == null || "Command".equals(value) || "Commands".equals(value) || "Command".equals(mode) || "Run Command".equals(mode)) return;
        targetMemory.put(mode, value);
    }

    /**
     * The first time an input is seen its supplied value seeds memory and is returned unchanged.
     * Later the remembered value wins: onChange is called when it differs from the supplied value,
     * and a copy carrying the remembered value is returned.
     */
    private BindingInput rememberedInput(BindingInput input) {
        String key = inputMemoryKey(input);
        String remembered = inputMemory.get(key);
        if (remembered == null) {
            rememberInput(input, input.value());
            return input;
        }
        String value = input.value() == null ? "" : input.value();
        if (!remembered.equals(value) && input.onChange() != null) input.onChange().accept(remembered);
        return new BindingInput(input.name(), input.placeholder(), remembered, input.typeColor(),
            input.optionsSupplier(), input.onChange(), input.kind());
    }

    private void rememberInput(BindingInput input, String value) {
        rememberInput(mode(), input, value);
    }

    private void rememberInput(String mode, BindingInput input, String value) {
        // Inputs without a name are not remembered, and a null value is stored as an empty string.
        if (input == null || input.name() == null || input.name().isBlank()) return;
        inputMemory.put(inputMemoryKey(mode, input), value == null ? "" : value);
    }

    private String inputMemoryKey(BindingInput input) {
        return inputMemoryKey(mode(), input);
    }

    /**
     * Mode "Flow", target "Main" and input "speed" give "Flow|Main|speed".
     */
    private String inputMemoryKey(String mode, BindingInput input) {
        return mode + "|" + bindingTargetKey(mode) + "|" + input.name();
    }

    private String bindingTargetKey() {
        return bindingTargetKey(mode());
    }

    /**
     * The target is always the current one; the mode argument is used only as the fallback when
     * the target is blank, "none" or command-like.
     */
    private String bindingTargetKey(String mode) {
        String target = targetValue();
        return target.isBlank() || "none".equalsIgnoreCase(target) || "Command".equals(target) || "Commands".equals(target)
            ? mode
            : target;
    }

    private void resizeToEntries() {
        // Height is header plus rows of button height, one extra per gap between rows, plus 12;
        // with header H, button height B and three entries that is H + 3B + 2 + 12.
        int rows = Math.min(MAX_VISIBLE_ROWS, visibleEntryCount());
        setTargetContentHeight(selectorHeaderHeight() + rows * getButtonHeight() + Math.max(0, rows - 1) + 12);
    }

    /**
     * Sets both heights and applies them at once, so no animation follows.
     */
    private void snapHeightToEntries() {
        int rows = Math.min(MAX_VISIBLE_ROWS, visibleEntryCount());
        int height = selectorHeaderHeight() + rows * getButtonHeight() + Math.max(0, rows - 1) + 12;
        targetContentHeight = height;
        animatedContentHeight = height;
        rememberSharedHeight();
        applyingAnimatedHeight = true;
        try {
            super.setHeight(height);
        } finally {
            applyingAnimatedHeight = false;
        }
    }

    private void finishBuilderSizing() {
        // The shared height counts only if animationKey was set before size in the builder chain.
        // With a shared height and animations on, the widget starts from that height and eases to
        // its own target; otherwise it snaps.
        boolean hasSharedHeight = animationKey != null && !animationKey.isBlank() && sharedHeightMap.containsKey(animationKey);
        if (hasSharedHeight && Config.animationsEnabled) resizeToEntries();
        else snapHeightToEntries();
    }

    private void setTargetContentHeight(int height) {
        // Before construction finishes, or with animations off, the height is applied at once;
        // otherwise only the target changes and ticks ease toward it.
        if (!heightAnimationReady || !Config.animationsEnabled) {
            targetContentHeight = height;
            animatedContentHeight = height;
            rememberSharedHeight();
            applyingAnimatedHeight = true;
            try {
                super.setHeight(height);
            } finally {
                applyingAnimatedHeight = false;
            }
            return;
        }
        targetContentHeight = height;
    }

    private void updateHeightAnimation() {
        if (!heightAnimationReady) return;
        // Each tick moves a fraction of the remaining distance; with animated 100, target 140 and
        // speed times delta 0.25, the next height is 110.
        float nextHeight = Config.animationsEnabled
            ? animatedContentHeight + (targetContentHeight - animatedContentHeight) * Config.globalExpandSpeed * Config.deltaTime
            : targetContentHeight;
        // Within half a unit the height snaps to the target, so the easing ends instead of
        // approaching forever.
        if (Math.abs(nextHeight - targetContentHeight) < 0.5f) nextHeight = targetContentHeight;
        // When the rounded height is unchanged, only the fractional value and the shared entry are
        // updated, and setHeight is skipped.
        if (Math.round(nextHeight) == getHeight()) {
            animatedContentHeight = nextHeight;
            rememberSharedHeight();
            return;
        }
        animatedContentHeight = nextHeight;
        rememberSharedHeight();
        applyingAnimatedHeight = true;
        try {
            super.setHeight(Math.round(animatedContentHeight));
        } finally {
            applyingAnimatedHeight = false;
        }
    }

    /**
     * The key also goes to the mode selector. If another instance already stored a height for this
     * key, this widget starts from it; otherwise it records its own height under the key.
     */
    private void setAnimationKey(String key) {
        animationKey = key == null ? "" : key;
        modeSelector.setAnimationKey(animationKey);
        if (!heightAnimationReady || animationKey.isBlank()) return;
        Float sharedHeight = sharedHeightMap.get(animationKey);
        if (sharedHeight == null) {
            rememberSharedHeight();
            return;
        }
        animatedContentHeight = sharedHeight;
        applyingAnimatedHeight = true;
        try {
            super.setHeight(Math.round(animatedContentHeight));
        } finally {
            applyingAnimatedHeight = false;
        }
    }

    private void rememberSharedHeight() {
        if (animationKey != null && !animationKey.isBlank()) {
            sharedHeightMap.put(animationKey, animatedContentHeight);
        }
    }

    /**
     * The selected value comes first unless it is blank or "none"; selected "B" with options [A,
     * B, "", null] yields [B, A].
     */
    private List<String> normalizedOptions(List<String> options, String selected) {
        List<String> values = new ArrayList<>();
        if (selected != null && !selected.isBlank() && !"none".equalsIgnoreCase(selected)) values.add(selected);
        if (options != null) {
            for (String option : options) {
                if (option != null && !option.isBlank() && !values.contains(option)) values.add(option);
            }
        }
        return values;
    }

    /**
     * Besides null and blank, the listed placeholder strings are not treated as selectable
     * options.
     */
    private boolean realOption(String option) {
        return option != null
            && !option.isBlank()
            && !"none".equalsIgnoreCase(option)
            && !"Loading".equals(option)
            && !"No Options".equals(option)
            && !"No Function".equals(option)
            && !"No Flow".equals(option);
    }

    private boolean hasRealOptions(List<String> options) {
        if (options == null) return false;
        for (String option : options) {
            if (realOption(option)) return true;
        }
        return false;
    }

    /**
     * Fills an 8 by 8 ARGB image with one color, so the color's alpha byte controls the pin's
     * transparency.
     */
    private BufferedImage colorImage(int color) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, color);
        }
        return image;
    }

}
