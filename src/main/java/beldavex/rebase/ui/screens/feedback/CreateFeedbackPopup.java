/*
 * Builds a fixed-size popup form for filing a new post in one feedback category. The form has a
 * title field, a markdown-capable description area and, when the category defines a rating label
 * and options, a rating dropdown. The constructor lays out the rows with a separate
 * PopupWidget.Builder, then copies that result's rows, title buttons, size and position into this
 * instance before adding a submit button and showing itself. Submitting sends the fields to the
 * API asynchronously. Results are handled back on the screen thread through ScreenManager.execute,
 * where success runs the caller's callback and hides the popup.
 */
package beldavex.rebase.ui.screens.feedback;

import java.util.List;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

public class CreateFeedbackPopup extends PopupWidget {
    private final FeedbackModels.Category category;
    private final Runnable onSuccess;

    private TextInputWidget titleInput;
    private TextAreaWidget bodyInput;
    private DropDownWidget<String> ratingDropdown;
    /**
     * Current dropdown choice; stays null when the category has no rating row, so createPost then
     * receives null as the rating.
     */
    private String selectedRating;

    /**
     * Blocks duplicate submissions while a request is in flight; only the failure path resets it,
     * since success hides the popup.
     */
    private boolean isSubmitting = false;
    private AnimatedButton submitButton;

    public CreateFeedbackPopup(FeedbackModels.Category category, Runnable onSuccess) {
        super(0, 0, 420, 460, "Create New " + category.name);
        this.category = category;
        this.onSuccess = onSuccess;

        setLayer(500);

        // The built result of this builder serves only as a template whose parts are copied into
        // this instance below.
        PopupWidget.Builder builder = new PopupWidget.Builder(getTitle())
                .size(420, 460)
                .setResizable(false)
                .enableCollapseOnClose(false);

        titleInput = new TextInputWidget.Builder().placeholder("Title...").build();
        builder.addRow("", true, 20, titleInput);

        bodyInput = new TextAreaWidget.Builder()
                .placeholder("Description...")
                .wordWrap(true)
                .markdownImagePreview(true)
                .markdownImageUploadTarget("feedback", "feedback-image")
                .build();

        builder.addRow("", true, 100, bodyInput);

        // The rating row needs a label and a non-empty option list; the first option is
        // preselected, so a rating is always sent whenever the row exists.
        if (category.ratingLabel != null && category.getRatingOptions() != null && !category.getRatingOptions().isEmpty()) {
            List<String> opts = category.getRatingOptions();
            this.selectedRating = opts.getFirst();
            this.ratingDropdown = new DropDownWidget.Builder<>(opts)
                    .selectedItem(this.selectedRating)
                    .onSelectionChanged(s -> this.selectedRating = s)
                    .size(200, 18)
                    .build();
            builder.addRow(category.ratingLabel, true, 18, ratingDropdown);
        }

        // Copying rows and title buttons from the template is what attaches the form widgets to
        // this popup.
        PopupWidget built = builder.build();
        rows.addAll(built.rows);
        titleButtons.addAll(built.titleButtons);

        setSize(built.getWidth(), built.getHeight());
        setPosition(built.getX(), built.getY());
        // Added after the copied title buttons, so the submit button comes last in the title bar
        // list.
        submitButton = new AnimatedButton.Builder().accentType(ThemeManager.getAccent("nice")).onClick(this::submit).size(12, 8).animateElevation(false).hint("Submit").build();
        titleButtons.add(submitButton);

        show();
    }

    private void submit() {
        if (isSubmitting) return;

        String t = titleInput.getText();
        String b = bodyInput.getText();
        // Only the title is checked: blank or whitespace-only titles show an error and nothing is
        // sent, while an empty description is accepted.
        if(t.trim().isEmpty()) {
            new Notification("Error", "Title cannot be empty.", Notification.Type.ERROR);
            return;
        }

        // Set before the request starts, so further clicks return early until the future settles.
        isSubmitting = true;
        submitButton.active = false;

        BeldaVex.getInstance().getApi().createPost(category.id, t, b, selectedRating)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Success", "Issue created!", Notification.Type.SUCCESS);
                    if(onSuccess != null) onSuccess.run();
                    hide();
                })).exceptionally(e -> {
                    // Failure re-enables the button and clears the flag so the user can retry;
                    // both handlers touch widgets only inside execute.
                    ScreenManager.getInstance().execute(() -> {
                        new Notification("Error", "Failed to create issue.", Notification.Type.ERROR);
                        isSubmitting = false;
                        submitButton.active = true;
                    });
                    return null;
                });
    }
}
