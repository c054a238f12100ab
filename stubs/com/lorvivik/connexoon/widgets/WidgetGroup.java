/* Stand-in for the shared base library's list of home-screen widget entries. */
package com.lorvivik.connexoon.widgets;

import java.util.List;

public class WidgetGroup {

    private List<WidgetConfig> widgets;

    public List<WidgetConfig> getWidgets() {
        return widgets;
    }

    public void setWidgets(List<WidgetConfig> widgets) {
        this.widgets = widgets;
    }
}
