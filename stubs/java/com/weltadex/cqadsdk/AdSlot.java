// Stand-in for the ad SDK's AdSlot (ad service: plain stand-in; the view size is not used).
package com.weltadex.cqadsdk;

public class AdSlot {
    final String slotId;

    AdSlot(String slotId) {
        this.slotId = slotId;
    }

    public static class Builder {
        private String slotId;

        public Builder setSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder setViewSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(slotId);
        }
    }
}
