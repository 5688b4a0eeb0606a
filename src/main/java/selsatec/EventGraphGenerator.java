/*
 * Turns semicolon-separated event logs into one timeline image per log. main picks the files,
 * readCSV parses each into Event rows in file order, and generateGraph computes summary counts,
 * draws a text header, time markers, a legend and four colored lanes, then saves a PNG named after
 * the source. Rows must be in ascending time order, because the first and last rows set the time
 * axis and the beep check only looks forward.
 */
package selsatec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class EventGraphGenerator {
    
    /**
     * One parsed row. millis places it on the x axis, time is only printed as a label, and
     * duration is printed with an "s" suffix at the end of a Clenching span.
     */
    static class Event {
        long millis;
        String time;
        String type;
        String notes;
        double duration;

        public Event(long millis, String time, String type, String notes, double duration) {
            this.millis = millis;
            this.time = time;
            this.type = type;
            this.notes = notes;
            this.duration = duration;
        }
    }

    /**
     * With no arguments, every file in the working directory whose name ends in ".csv", in any
     * letter case, is processed; otherwise each argument is taken as a path. A file that yields no
     * rows produces no image.
     */
    public static void main(String[] args) {
        File dir = new File(".");
        File[] files;

        if (args.length == 0) {
            files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".csv"));
            if (files == null || files.length == 0) {
                System.out.println("No CSV files found in the directory.");
                return;
            }
        } else {
            files = Arrays.stream(args).map(File::new).toArray(File[]::new);
        }

        for (File file : files) {
            ArrayList<Event> events = readCSV(file.getPath());
            if (!events.isEmpty()) {
                generateGraph(events, file.getName());
            }
        }
    }

    /**
     * Treats the first line as a header and skips it, splits the rest on ";" and skips rows with
     * fewer than three fields. Only IOException is caught, and then the rows read so far are
     * returned; a non-numeric first or fifth field throws out of main and ends the run.
     */
    private static ArrayList<Event> readCSV(String fileName) {
        ArrayList<Event> events = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String line;
            boolean firstLine = true;
            while ((line = br.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                    continue;
                }

                // String.split drops trailing empty fields, so "5000;00:00:05;Beep;;" yields three
                // parts and notes and duration take their defaults.
                String[] parts = line.split(";");
                if (parts.length < 3) continue;

                long millis = Long.parseLong(parts[0]);
                String time = parts[1];
                String type = parts[2];
                String notes = parts.length > 3 ? parts[3] : "";
                double duration = parts.length > 4 ? Double.parseDouble(parts[4]) : 0.0;

                events.add(new Event(millis, time, type, notes, duration));
            }
        } catch (IOException e) {
            System.err.println("Error reading file: " + fileName);
            e.printStackTrace();
        }
        return events;
    }

    /**
     * The caller must pass a non-empty list, since the first and last rows are read directly.
     * fileName carries no directory and names both the header and the output.
     */
    private static void generateGraph(ArrayList<Event> events, String fileName) {
        int WIDTH = 1200, HEIGHT = 700, MARGIN = 100, BOTTOM_MARGIN = 100, LANE_HEIGHT = 50, LABEL_OFFSET = 20;
        long minTime = events.get(0).millis;
        long maxTime = events.get(events.size() - 1).millis;
        // The time axis spans 1000 px between the side margins. If all rows share one timestamp,
        // the span counts as 1 ms, and every x sits at the left margin.
        double timeScale = (WIDTH - 2 * MARGIN) / (double) (maxTime == minTime ? 1 : maxTime - minTime);

        int clenchingCount = (int) events.stream().filter(e -> e.type.equals("Clenching") && e.notes.equals("STARTED")).count();
        int alarmCount = (int) events.stream().filter(e -> e.type.equals("Alarm") && e.notes.equals("STARTED")).count();
        int warningCount = (int) events.stream().filter(e -> e.type.equals("Beep")).count(); // Contar todos os BEEPs
        int wakeUpCount = (int) events.stream().filter(e -> e.type.equals("Button") && e.notes.equals("PRESSED")).count();
        // Converts milliseconds to hours; for example, 9,000,000 ms gives 2.5, shown in the header
        // as "2h 30m".
        double sessionDuration = (maxTime - minTime) / 3600000.0;
        // A zero-length session has a rate of 0.
        double clenchingRate = sessionDuration == 0 ? 0 : clenchingCount / sessionDuration;

		// Counts Beep rows with no later Alarm row, whatever its notes, within 10000 ms. For
		// example, a Beep at 5000 and an Alarm at 14000 differ by 9000, so that Beep is not
		// counted. The inner scan runs to the end of the list unless it finds a match.
		int stopAfterBeeps = 0;
		for (int i = 0; i < events.size(); i++) {
			Event e = events.get(i);
			if (e.type.equals("Beep")) {
				boolean foundAlarm = false;
				for (int j = i + 1; j < events.size(); j++) {
					Event next = events.get(j);
					if (next.type.equals("Alarm") && (next.millis - e.millis <= 10000)) {
						foundAlarm = true;
						break;
					}
				}
				if (!foundAlarm) {
					stopAfterBeeps++;
				}
			}
		}

        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
		int[] last_event_x = new int[3]; // 0-Alarm, 2-Clenching
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Arial", Font.BOLD, 16));
		int infoY = 30;
        g.drawString("Session: " + fileName, MARGIN, infoY);
		g.drawString("Duration: " + (int)sessionDuration + "h " + (int)((sessionDuration % 1) * 60) + "m", MARGIN, infoY + 20);
		g.drawString("Alarms: " + alarmCount, MARGIN, infoY + 40);
		g.drawString("Warnings: " + warningCount, MARGIN, infoY + 60);
		g.drawString("Wake-ups: " + wakeUpCount, MARGIN, infoY + 80);
		g.drawString("Clenching Events: " + clenchingCount, MARGIN, infoY + 100);
		g.drawString("Clenching Rate: " + String.format("%.2f", clenchingRate) + " per hour", MARGIN, infoY + 120);
		g.drawString("Stop After Beeps: " + stopAfterBeeps, MARGIN, infoY + 140);

        g.setColor(Color.LIGHT_GRAY);
        for (Event e : events) {
			// Only rows whose notes are STARTED, or whose type is Start or End, get a vertical
			// marker and a time label.
			if(!(e.notes.equals("STARTED") || e.type.equals("Start") || e.type.equals("End")))
				continue;
            int x = (int) (MARGIN + (e.millis - minTime) * timeScale);
            // The marker runs from y 580 up to y 350, spanning all lanes, and its label sits below
            // at y 620.
            g.drawLine(x, HEIGHT - BOTTOM_MARGIN - LABEL_OFFSET , x, HEIGHT - BOTTOM_MARGIN - LANE_HEIGHT * 5);
            g.setColor(Color.WHITE);
            g.drawString(e.time, x - 15, HEIGHT - BOTTOM_MARGIN + 20);
            g.setColor(Color.LIGHT_GRAY);
        }

        // Legenda
        int startx_legend = MARGIN, y_legend = HEIGHT - BOTTOM_MARGIN + 60, spacing = 300;
        g.setColor(Color.CYAN);
        g.fillRect(startx_legend + spacing * 0, y_legend, 20, 20);
        g.drawString("Alarm", startx_legend + spacing * 0 + 30, y_legend + 15);
        g.setColor(Color.MAGENTA);
        g.fillRect(startx_legend + spacing * 1, y_legend, 20, 20);
        g.drawString("Beep", startx_legend + spacing * 1 + 30, y_legend + 15);
        g.setColor(Color.ORANGE);
        g.fillRect(startx_legend + spacing * 2, y_legend, 20, 20);
        g.drawString("Button", startx_legend + spacing * 2 + 30, y_legend + 15);
        g.setColor(Color.RED);
        g.fillRect(startx_legend + spacing * 3, y_legend, 20, 20);
        g.drawString("Clenching", startx_legend + spacing * 3 + 30, y_legend + 15);

		// Holds the type of the last row drawn in a lane. Its empty type makes the first Beep
		// always get a label.
		Event last_type = new Event(0, "", "", "", 0);
        for (Event e : events) {
            int x = (int) (MARGIN + (e.millis - minTime) * timeScale);
			int y;
			// The baseline is 580, and each case lifts y by whole lanes: Alarm to 530, Beep to
			// 480, Clenching to 430 and Button to 380.
			y = HEIGHT - BOTTOM_MARGIN - LABEL_OFFSET;
            switch (e.type) {
                case "Beep" -> {
                    y -= LANE_HEIGHT * 2;
                    g.setColor(Color.MAGENTA);
                    // Only the first Beep of a run gets a time label. An Alarm, Clenching or
                    // Button row in between starts a new run, while rows of other types do not.
                    if(!last_type.type.equals(e.type))
                        g.drawString(e.time, x - 50, y - 5);
                }
                case "Alarm" -> {
                    y -= LANE_HEIGHT;
                    g.setColor(Color.CYAN);
                    // A STARTED row only records its x. Any other Alarm row closes the span,
                    // filling from that x to the current x and outlining it in white; if no start
                    // came first, the span begins at x 0.
                    if(e.notes.equals("STARTED")){
						last_event_x[0] = x;
					} else {
					g.drawString(e.time, x - 50, y - 5);
					g.fillRect(last_event_x[0], y, x - last_event_x[0], LANE_HEIGHT);
                    g.setColor(Color.WHITE);
                    g.drawRect(last_event_x[0], y, x - last_event_x[0], LANE_HEIGHT);
					}
                }
                case "Clenching" -> {
                    y -= LANE_HEIGHT * 3;
                    g.setColor(Color.RED);
					if(e.notes.equals("STARTED")){
						last_event_x[2] = x;
					} else {
					// Labels the end of a Clenching span with the duration from the closing row.
					g.drawString(e.duration + "s", x - 50, y - 5);
					g.fillRect(last_event_x[2], y, x - last_event_x[2], LANE_HEIGHT);
                    g.setColor(Color.WHITE);
                    g.drawRect(last_event_x[2], y, x - last_event_x[2], LANE_HEIGHT);
					}
                }
                case "Button" -> {
                    y -= LANE_HEIGHT * 4;
                    g.setColor(Color.ORANGE);
					if(e.notes.equals("PRESSED")){
                        // A press is drawn as a line from the time axis at y 600 up to the Button
                        // lane at 380.
                        g.drawLine(x, HEIGHT - BOTTOM_MARGIN, x, y);
                    }
                }
                default -> {
                    // other event types don't update the last drawn type
                    continue;
                }
            }
			last_type.type = e.type;
        }

        try {
            // Matching is case-insensitive, so "night.CSV" becomes "night.png", written to the
            // working directory. Any other name gets ".png" added, so the source is never overwritten.
            ImageIO.write(img, "png", new File(fileName.replaceAll("(?i)\\.csv$", "") + ".png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
