package dev.nathan.feelectrics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.GameHarness;

class SmokeTest {
    @Test
    void boots() throws Exception {
        GameHarness h = new GameHarness();
        h.boot();
        assertTrue(h.output().contains("FE Electrics loaded (3 cable(s)"), h.output());
        assertTrue(h.run("tooltip fe_electrics:copper_cable").contains("Max 32 A"));
    }
}
