/*
 * Runs the event graph generator as a separate Java process inside a fresh temporary folder, with
 * CSV files written from the NIGHT fixture, then checks which PNG files appear and samples their
 * pixels. run launches the process and asserts that it exits with 0. drawNight chains writing
 * night.csv, running on it and reading night.png, for the pixel tests.
 */
package selsatec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventGraphGeneratorTest {

    // 540000 ms is one tenth of a 1.5 h session, so each step moves 100 px along the time axis.
    static final long STEP = 540000;

    /**
     * Steps 0 and 10 bound the session at 0 and 5,400,000 ms, which is 1h 30m. The row "5;short"
     * has only two fields. The Alarm at 7 * STEP + 10000 = 3,790,000 ms comes 10000 ms after the
     * first Beep.
     */
    static final String NIGHT = String.join("\n",
            "millis;time;type;notes;duration",
            row(0, "Start", "", 0),
            row(1, "Alarm", "STARTED", 0),
            row(2, "Alarm", "STOPPED", 6),
            "5;short",
            row(3, "Clenching", "STARTED", 0),
            row(4, "Clenching", "STOPPED", 3.5),
            row(5, "Button", "PRESSED", 0),
            row(6, "Button", "RELEASED", 0),
            row(7, "Beep", "", 0),
            (7 * STEP + 10000) + ";t;Alarm;STARTED;0",
            row(8, "Alarm", "STOPPED", 5),
            row(9, "Beep", "", 0),
            row(10, "End", "", 0));

    /**
     * JUnit gives each test its own empty folder, and run uses it as the working directory, so
     * relative file names and the no-argument folder scan both resolve there.
     */
    @TempDir
    Path dir;

    /**
     * The duration is a double, so concatenation writes it with a decimal point: row(2, "Alarm",
     * "STOPPED", 6) gives "1080000;t2;Alarm;STOPPED;6.0".
     */
    static String row(int step, String type, String notes, double duration) {
        return (step * STEP) + ";t" + step + ";" + type + ";" + notes + ";" + duration;
    }

    String run(String... args) throws Exception {
        // The command reuses the test JVM's own java binary and puts the location that
        // EventGraphGenerator was loaded from on the class path.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Path.of(EventGraphGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "selsatec.EventGraphGenerator"));
        command.addAll(List.of(args));
        // Merging stderr into stdout and reading everything before waitFor keeps a full pipe from
        // blocking the child, and it puts both streams into the failure message.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    BufferedImage png(String name) throws IOException {
        return ImageIO.read(dir.resolve(name).toFile());
    }

    BufferedImage drawNight() throws Exception {
        Files.writeString(dir.resolve("night.csv"), NIGHT);
        run("night.csv");
        return png("night.png");
    }

    @Test
    void namedFilesGetOnePngEachAndUnreadableOnesNone() throws Exception {
        Files.writeString(dir.resolve("night.csv"), NIGHT);
        Files.writeString(dir.resolve("header.csv"), "millis;time;type;notes;duration\n");
        Files.writeString(dir.resolve("other.csv"), NIGHT);
        Files.writeString(dir.resolve("night.txt"), NIGHT);

        // missing.csv does not exist, header.csv has no data rows and other.csv is not named, so
        // none of them may get a PNG. The run must still exit with 0.
        run("missing.csv", "night.csv", "header.csv", "night.txt");

        BufferedImage img = png("night.png");
        assertEquals(1200, img.getWidth());
        assertEquals(700, img.getHeight());
        assertFalse(Files.exists(dir.resolve("missing.png")));
        assertFalse(Files.exists(dir.resolve("header.png")));
        assertFalse(Files.exists(dir.resolve("other.png")));
        // A name without ".csv" gets ".png" added and leaves its source as it was.
        assertEquals(NIGHT, Files.readString(dir.resolve("night.txt")));
        assertTrue(Files.exists(dir.resolve("night.txt.png")));
    }

    @Test
    void noArgumentsDrawEveryCsvInTheFolder() throws Exception {
        // The folder is still empty here, so the run must report that it found nothing.
        assertTrue(run().contains("No CSV files found in the directory."));

        Files.writeString(dir.resolve("a.csv"), NIGHT);
        // b.CSV checks that the extension match ignores case. Its output is b.png, with the
        // extension replaced.
        Files.writeString(dir.resolve("b.CSV"), NIGHT);
        Files.writeString(dir.resolve("c.txt"), NIGHT);
        run();

        assertTrue(Files.exists(dir.resolve("a.png")));
        assertTrue(Files.exists(dir.resolve("b.png")));
        assertFalse(Files.exists(dir.resolve("c.png")));
    }

    @Test
    void lanesFillBetweenStartedAndEndRows() throws Exception {
        // Each step n lands at x = 100 + 100n, so step 1 is at x 200. The dark gray samples show
        // the background outside each pair.
        BufferedImage img = drawNight();

        // Alarm lane, y 530 to 579: the pair at steps 1 and 2 spans x 200 to 300.
        assertEquals(Color.CYAN.getRGB(), img.getRGB(250, 555));
        assertEquals(Color.DARK_GRAY.getRGB(), img.getRGB(150, 555));
        assertEquals(Color.DARK_GRAY.getRGB(), img.getRGB(350, 555));
        // Clenching lane, y 430 to 479: the pair at steps 3 and 4 spans x 400 to 500.
        assertEquals(Color.RED.getRGB(), img.getRGB(450, 455));
        assertEquals(Color.DARK_GRAY.getRGB(), img.getRGB(550, 455));
        // A press draws a line at x 600; a release at x 700 draws nothing.
        assertEquals(Color.ORANGE.getRGB(), img.getRGB(600, 500));
        assertEquals(Color.DARK_GRAY.getRGB(), img.getRGB(700, 500));
    }

    @Test
    void summaryShowsTheCountsOfTheRows() throws Exception {
        // Alarms 2, Warnings 2 and Wake-ups 1 match the two Alarm STARTED rows, the two Beep rows
        // and the one Button press. The rate is 1 clenching event over 1.5 h, formatted as 0.67.
        BufferedImage img = drawNight();

        // The first Beep has an Alarm 10000 ms later; only the second counts as a stop.
        String[] lines = {"Session: night.csv", "Duration: 1h 30m", "Alarms: 2", "Warnings: 2", "Wake-ups: 1",
                "Clenching Events: 1", "Clenching Rate: " + String.format("%.2f", 1 / 1.5) + " per hour",
                "Stop After Beeps: 1"};
        // The expected image repeats the background, font and baselines at x 100, y 30 + 20i, so
        // any difference in text or position breaks the comparison.
        BufferedImage expected = new BufferedImage(1200, 700, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = expected.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 1200, 700);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Arial", Font.BOLD, 16));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 100, 30 + 20 * i);
        }
        for (int i = 0; i < lines.length; i++) {
            int top = 15 + 20 * i;
            assertArrayEquals(expected.getRGB(0, top, 1200, 20, null, 0, 1200),
                    img.getRGB(0, top, 1200, 20, null, 0, 1200), lines[i]);
        }
    }
}
