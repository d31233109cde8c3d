/*
 * Chooses an input control for a configuration option from the runtime type of its current value
 * and wraps it in a SettingEntryWidget. Each control writes user edits straight into the option
 * through set. Listeners registered on the option push changes made elsewhere, such as a reset,
 * back into the control. Numeric options with both bounds become sliders mapped onto 0..1,
 * unbounded ones become text fields, and options with a choice list become dropdowns.
 */
package beldavex.rescreen.ui.settings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DoubleSliderWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;

public class SettingWidgetFactory {
    @SuppressWarnings("unchecked")
    public static SettingEntryWidget createWidget(ConfigOption<?> option) {
        // The branch is chosen from the current value, so a null value matches no branch and the
        // entry is built without a control.
        Object value = option.get();
        AnimatedWidget control = null;

        if (value instanceof Boolean) {
            control = createToggle((ConfigOption<Boolean>) option);
        } else if (value instanceof Integer) {
            if (option.getMin() != null && option.getMax() != null) {
                control = createIntSlider((ConfigOption<Integer>) option);
            } else {
                control = createIntField((ConfigOption<Integer>) option);
            }
        } else if (value instanceof Float) {
            if (option.getMin() != null && option.getMax() != null) {
                control = createFloatSlider((ConfigOption<Float>) option);
            } else {
                control = createFloatField((ConfigOption<Float>) option);
            }
        } else if (option.getOptions() != null) {
            control = createDropdown(option);
        } else if (value instanceof String) {
            control = createTextField((ConfigOption<String>) option);
        } else if (value instanceof Enum) {
            control = createEnumDropdown((ConfigOption<Enum<?>>) option);
        }

        SettingEntryWidget entry = new SettingEntryWidget(option, control);

        AnimatedWidget finalControl = control;
        // Registered once the entry exists. A toggle takes the new value as a Boolean, a text
        // field takes String.valueOf of it, and a dropdown selects it. With no control the
        // listener does nothing.
        option.addChangeListener(newVal -> {
            if (finalControl instanceof ToggleWidget toggle) {
                toggle.setValue((Boolean) newVal);
            } else if (finalControl instanceof DoubleSliderWidget slider) {
                // Sliders are kept in sync by their own change listener
            } else if (finalControl instanceof TextInputWidget input) {
                input.setText(String.valueOf(newVal));
            } else if (finalControl instanceof DropDownWidget<?> dropdown) {
                ((DropDownWidget<Object>) dropdown).setSelectedItem(newVal);
            }
        });

        return entry;
    }

    private static ToggleWidget createToggle(ConfigOption<Boolean> option) {
        return new ToggleWidget.Builder()
                .toggled(option.get())
                .onChange(option::set)
                .build();
    }

    private static DoubleSliderWidget createIntSlider(ConfigOption<Integer> option) {
        int min = option.getMin();
        int max = option.getMax();
        // The holder lets the onChange lambda reach its own slider, which exists only after build
        // returns; it is filled just after build.
        AtomicReference<DoubleSliderWidget> sliderRef = new AtomicReference<>();

        DoubleSliderWidget w = new DoubleSliderWidget.Builder()
                .value((double) (option.get() - min) / (max - min))
                .onChange(() -> {
                    // Maps the 0..1 position back into the range and rounds to the nearest
                    // integer, e.g. min 0, max 10 and position 0.37 give 0 + round(3.7) = 4.
                    int val = min + (int) Math.round(sliderRef.get().getValue() * (max - min));
                    option.set(val);
                    sliderRef.get().label = String.valueOf(val);
                })
                .label(String.valueOf(option.get()))
                .size(150, 20)
                .build();

        sliderRef.set(w);

        // Moves the slider and its label when the option changes elsewhere, e.g. a value of 4 in
        // 0..10 sets position 0.4.
        option.addChangeListener(val -> {
            if (sliderRef.get() != null) {
                double norm = (double) (val - min) / (max - min);
                sliderRef.get().setValue(norm);
                sliderRef.get().label = String.valueOf(val);
            }
        });

        return w;
    }

    private static DoubleSliderWidget createFloatSlider(ConfigOption<Float> option) {
        float min = option.getMin();
        float max = option.getMax();
        AtomicReference<DoubleSliderWidget> sliderRef = new AtomicReference<>();

        DoubleSliderWidget w = new DoubleSliderWidget.Builder()
                .value((double) (option.get() - min) / (max - min))
                .onChange(() -> {
                    // Not rounded: the value is min plus position times span, e.g. min 0.5, max
                    // 2.5 and position 0.25 give 1.0, while the label shows one decimal.
                    float val = min + (float) (sliderRef.get().getValue() * (max - min));
                    option.set(val);
                    sliderRef.get().label = String.format("%.1f", val);
                })
                .size(150, 20)
                .label(String.format("%.1f", option.get()))
                .build();

        sliderRef.set(w);

        option.addChangeListener(val -> {
            if (sliderRef.get() != null) {
                // Computed in float and widened to double for setValue.
                double norm = (val - min) / (max - min);
                sliderRef.get().setValue(norm);
                sliderRef.get().label = String.format("%.1f", val);
            }
        });

        return w;
    }

    private static TextInputWidget createIntField(ConfigOption<Integer> option) {
        return new TextInputWidget.Builder()
                .text(String.valueOf(option.get()))
                .onChange(s -> {
                    // Text that does not parse as an integer is ignored and leaves the option
                    // unchanged.
                    try {
                        option.set(Integer.parseInt(s));
                    } catch (NumberFormatException ignored) {
                    }
                })
                .size(150, 20)
                .build();
    }

    private static TextInputWidget createFloatField(ConfigOption<Float> option) {
        return new TextInputWidget.Builder()
                .text(String.valueOf(option.get()))
                .onChange(s -> {
                    try {
                        // As with the integer field, unparsable text leaves the option unchanged.
                        option.set(Float.parseFloat(s));
                    } catch (NumberFormatException ignored) {
                    }
                })
                .size(150, 20)
                .build();
    }

    private static TextInputWidget createTextField(ConfigOption<String> option) {
        return new TextInputWidget.Builder()
                .text(option.get())
                .onChange(option::set)
                .size(150, 20)
                .build();
    }

    private static <T> DropDownWidget<T> createDropdown(ConfigOption<T> option) {
        // Uses toString when the option has no display function.
        return new DropDownWidget.Builder<>(option.getOptions())
                .selectedItem(option.get())
                .displayFunction(option.getDisplayFunction() != null ? option.getDisplayFunction() : Object::toString)
                .onSelectionChanged(option::set)
                .size(150, 20)
                .build();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Enum<?>> DropDownWidget<E> createEnumDropdown(ConfigOption<E> option) {
        // The value is non-null here because createWidget routes only Enum instances to this
        // method. getDeclaringClass makes constants with their own bodies still list the enum's
        // constants.
        E[] constants = (E[]) option.get().getDeclaringClass().getEnumConstants();
        List<E> list = Arrays.asList(constants);

        return new DropDownWidget.Builder<>(list)
                .selectedItem(option.get())
                .displayFunction(e -> {
                    // The display function is looked up on every call, so one set after build
                    // still applies. Otherwise the text is lowercased with its first letter
                    // capitalised, e.g. a toString of DARK_MODE shows as Dark_mode.
                    if (option.getDisplayFunction() != null) {
                        return option.getDisplayFunction().apply(e);
                    }
                    String s = e.toString().toLowerCase();
                    return s.substring(0, 1).toUpperCase() + s.substring(1);
                })
                .onSelectionChanged(option::set)
                .size(150, 20)
                .build();
    }
}
