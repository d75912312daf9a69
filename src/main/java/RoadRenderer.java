/*
 * Turns a circuit polyline into a pseudo-3D road view and keeps the race objects that sit on it.
 * loadTrack reads the points and calls updateTrack. Each update, updateTrack turns the samples
 * ahead of car.trackPos into roadPoints rows, smooths the view angle, places the finish structure
 * and steps the theme animations. The draw methods then read roadPoints, where row r shows circuit
 * sample trackPosition + r. The hit tests mark effects, gantries and pickups as taken, and
 * updateEffects and updatePickups advance their states. loadTrack must run before any other call,
 * and computeMilestones, initEffects and initPickups all size their layouts from trackPoints.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the scrolling road, roadside objects, pickups and the track minimap.
 * Maintains the per-segment curve/height data used to project the 3D-like view.
 */
public final class RoadRenderer {

    /**
     * updateTrack sets this from the bearing toward the sample 8 ahead, in the atan2Degrees
     * convention: 0 points along +y and the angle grows toward +x.
     */
    private int targetAngle;          // road direction at the car (degrees)
    /**
     * Follows targetAngle by at most 3 degrees per update and drives horizonOffset. Because of the
     * unwrapping in updateTrack it can briefly leave 0..360. For example, 358 chasing 2 becomes -2
     * and then steps to 1.
     */
    public int currentAngle;          // smoothed view angle (degrees)

    /**
     * Chooses the palette and animation setup in the constructor and the scenery pattern in
     * drawRoad. Any value outside 0..5 leaves the palette at zero and draws no scenery.
     */
    public byte theme;                // scenery theme (0..5)
    /**
     * Selects the map<N>.dat resource, the minimap image and the row of GameData.tunnelRanges used
     * for tunnels.
     */
    private byte mapIndex;            // index of the selected circuit

    /**
     * Each entry is an (x, y) pair of shorts read from the resource. The minimap divides both
     * coordinates by 12 to get pixels.
     */
    private short[][] trackPoints = null; // circuit polyline read from mapN.dat
    /**
     * Holds 20 rows from the constructor. Row 0 is nearest the car, and heights grow strictly from
     * row 1 outward because each step is at least 1.
     */
    public short[][] roadPoints = null;   // projected segments: [i][0] lateral offset, [i][1] screen height
    private int viewWidth = 0;            // canvas width
    private int viewHeight = 0;           // canvas height

    /**
     * Also sets the lane spacing: maxScale >> 2 = 87 places the left and right lane centres for
     * markers, effects and pickups.
     */
    public static short maxScale = 350;   // road width at the nearest segment
    /**
     * At this screen height getSegmentWidth would reach its minimum of 44 and getPerspectiveOffset
     * its minimum of 3. The 20 rows top out at 212, so neither limit is reached while pitch is
     * zero.
     */
    private static short cameraHeight = 220;
    /**
     * Each later step is 95/120 of the one before, truncated: 48, 38, 30, 23, 18, 14, 11, 8, 6, 4,
     * 3, 2, 1, and then 1 for every row after. The far row therefore sits at height 212.
     */
    private static short baseSegmentStep = 48;  // height of the nearest segment (px)

    /**
     * Entries are circuit indices, compared with wrapIndex(row + trackPosition) when drawing and
     * with the caller's position in isNearObstacle.
     */
    private short[][] laneMarkers = new short[12][3]; // 12 markers, 3 possible lanes each (-1 = absent)

    /**
     * Holds 100 unwrapped sample indices set by initEffects, or null when effects are off.
     * drawEffects and tryHitEffect compare them directly with the caller's position.
     */
    private short[] effectPositions = null;
    /**
     * 0..4 is the looping animation frame, 6 marks an effect hit this update, and -1 means it is
     * gone until clearEffects.
     */
    private byte[] effectStates = null;   // animation frame, -1 = consumed
    private byte[] effectLanes = null;    // 0: left, 1: center, 2: right

    private short[] milestones = new short[10]; // track positions of the gantries (-1 = passed)

    /**
     * A pickup is drawn and collectable only while its timer equals this value. updatePickups
     * refills a spent timer up to it.
     */
    private static short maxCharge = 5000; // pickup timer value meaning "available"
    /**
     * Effects are drawn and hit only on laps 1..raceLaps; lap 0 and laps past the finish never are.
     */
    public static byte raceLaps = 1;       // number of laps in the race

    /**
     * Set to wrapIndex(car.trackPos - 1) by updateTrack. The drawing code adds row numbers to it
     * without wrapping for stripe parity, tunnel ranges and scenery patterns.
     */
    public int trackPosition = 0;     // circuit index just behind the car
    private byte gateSpread = 0;       // horizontal spread of the finish gate

    /**
     * Supplies trackPos, lane, getLane() and getTiltOffset(). getLane() is subtracted from every
     * drawn x, so the whole road shifts opposite to the car's lateral position.
     */
    private Racer car;
    private Image horizonImage = null; // background strip
    private Image spriteSheet = null;  // roadside sprites
    /**
     * Loaded in loadTrack. drawMinimap draws it at (10, 35), the same origin used for the track
     * dots.
     */
    private Image minimapImage = null; // track map

    /**
     * For theme 0, entries 0 and 1 hold random values that are rerolled whenever countdowns 2 and
     * 3 drop below 40. For theme 4, entries 0 and 1 are direction flags and entries 2 and 3 are
     * the bouncing offsets read by drawRoadsideSigns.
     */
    private int[] animTimers = new int[4]; // per-theme animation state
    private boolean blinkState = false;    // minimap blink state

    private short[][] pickups = null;      // [i][0]=position, [i][1]=lateral offset, [i][2]=timer
    private short[] pickupStates = null;   // 0: idle, >0: collect animation frame

    private int[] tunnelColors = {5460305, 2565670}; // tunnel wall / ceiling base colors
    /**
     * Entries 0 and 1 are the alternating ground stripes, 2 and 3 the shoulder stripes and 4 the
     * road surface. Inside a tunnel, 5 and 6 replace the shoulder stripes and 7 replaces the
     * surface.
     */
    private int[] palette = new int[8];              // theme palette

    /**
     * Sixteen (x, y) points with y measured upward from the structure's base row. Points 0..11
     * make the faces of the finish banner and points 12..15 the gate band. updateTrack copies them
     * into structurePoints with shifts before use.
     */
    private byte[][] structureTemplate = {
        {12, 76}, {19, 76}, {0, 62}, {9, 62},
        {0, 46}, {9, 46},
        {0, 40}, {6, 40}, {19, 17},
        {0, 0}, {6, 0}, {9, 0},
        {19, 66}, {9, 55}, {9, 37},
        {14, 62}
    };

    /**
     * Thirteen points around the trunk base, with negative y above the ground because they are
     * added to the screen y. drawTreeTemplate scales them by p/20.
     */
    private byte[][] treeTemplate = {
        {0, -73}, {-15, -48}, {4, -47}, {17, -54},
        {-17, -25}, {7, -23}, {21, -30}, {-5, -14}, {2, -14}, {7, -14},
        {-5, 0}, {2, 0}, {7, -3}
    };

    /**
     * Scratch buffer that each drawTreeTemplate call overwrites. Scaled values stay within the
     * template's own range, so they fit in a byte.
     */
    private byte[][] treePoints = new byte[13][2];          // scaled tree points
    /**
     * Recomputed by updateTrack only while the row at the end of the circuit is visible.
     * drawFinishBanner and drawFinishGate read whatever it holds.
     */
    private short[][] structurePoints = new short[16][2];   // finish structure points

    /**
     * Points 0..3 form one block and points 4..7 another. drawBushTemplate scales them by p/20 and
     * extrudes each block to give depth.
     */
    private byte[][] bushTemplate = {
        {-13, -59}, {6, -57}, {-1, 0}, {8, 0},
        {-24, -36}, {18, -40},
        {-21, -26}, {19, -29}
    };

    /**
     * Scratch buffer for drawBushTemplate, overwritten on every call.
     */
    private byte[][] bushPoints = new byte[8][2];

    // First quadrant of sine in 16.16 fixed point, one entry per degree (0..90)
    private static final int[] sineTable = {
        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986,
        9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
        18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606,
        26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753,
        34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
        42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929,
        48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683,
        54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393,
        58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965,
        62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
        64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446,
        65496, 65526, 65536
    };

    /**
     * The x position of the untiled horizon image. updateTrack sets it to 2 px per degree of
     * currentAngle minus car.lane.
     */
    private int horizonOffset = 0;

    /**
     * Used in hit tests: a hit needs the distance between centres to be at most (carWidth + width)
     * / 2.
     */
    private int effectWidth = 40;
    /**
     * The gantry is centred on the road, so tryPassMilestone compares it only with lane offset 0.
     */
    private int milestoneWidth = 40;
    /**
     * With a 60-wide car, a pickup is collected when the centres are within (35 + 60) >> 1 = 47.
     */
    private int pickupWidth = 35;

    /**
     * Fixes a 360 by 360 view, allocates the 20 projected rows and marks every milestone absent.
     * It then sets the theme palette and animation state. Track data is not read here, so
     * loadTrack must run before updateTrack or any draw call.
     */
    public RoadRenderer(byte theme, byte mapIndex, Racer car, Image horizonImage, Image spriteSheet) {
        viewWidth = 360;
        viewHeight = 360;
        roadPoints = new short[20][2];
        this.car = car;
        for (int i = 0; i < milestones.length; i++) {
            milestones[i] = -1;
        }

        this.spriteSheet = spriteSheet;

        this.theme = theme;
        this.mapIndex = mapIndex;

        // Palette and animation state per theme
        switch (this.theme) {
            // Theme 0 also seeds animTimers. Themes 1, 2, 3 and 5 leave animTimers at zero.
            case 0:
                palette[0] = 16448654;
                palette[1] = 11916429;
                palette[2] = 16711680;
                palette[3] = 16777215;
                palette[4] = 12763842;
                palette[5] = 11534336;
                palette[6] = 11579568;
                palette[7] = 8816262;
                // Entry 1 is placed 180 away from entry 0. For example, 250 gives 70 and 100 gives
                // 280. A value of 180 gives 360, because the test is strictly greater than 360.
                animTimers[0] = BaseCanvas.randomInt(0, 360);
                animTimers[1] = animTimers[0] + 180 > 360 ? animTimers[0] - 180 : animTimers[0] + 180;
                // The two countdowns start at different values so their rerolls in updateTrack
                // happen on different updates. Each loses 3 per update, so the one starting at 60
                // drops below 40 after 7 updates and the one starting at 70 after 11.
                animTimers[2] = 60;
                animTimers[3] = 70;
                break;
            case 1:
                palette[0] = 13035094;
                palette[1] = 7332019;
                palette[2] = 16711680;
                palette[3] = 65535;
                palette[4] = 14797949;
                palette[5] = 11534336;
                palette[6] = 51658;
                palette[7] = 11706979;
                break;
            case 2:
                palette[0] = 13035094;
                palette[1] = 15985097;
                palette[2] = 3716425;
                palette[3] = 8571548;
                palette[4] = 14797949;
                palette[5] = 2920250;
                palette[6] = 6791292;
                palette[7] = 11706979;
                break;
            case 3:
                palette[0] = 12908539;
                palette[1] = 16777215;
                palette[2] = 16777215;
                palette[3] = 5753081;
                palette[4] = 13627647;
                palette[5] = 11579568;
                palette[6] = 3638694;
                palette[7] = 9414320;
                break;
            case 4:
                palette[0] = 2633568;
                palette[1] = 3487582;
                palette[2] = 8126464;
                palette[3] = 8158332;
                palette[4] = 6513792;
                palette[5] = 5373952;
                palette[6] = 5395026;
                palette[7] = 4342357;
                // Offset 2 starts at 400 and falls because flag 0 is 1. Offset 3 starts at 400 and
                // rises because flag 1 is 0.
                animTimers[0] = 1;
                animTimers[1] = 0;
                animTimers[2] = 400;
                animTimers[3] = 400;
                break;
            case 5:
                palette[0] = 16316576;
                palette[1] = 16304216;
                palette[2] = 16777215;
                palette[3] = 13987596;
                palette[4] = 14605973;
                palette[5] = 12434877;
                palette[6] = 10375689;
                palette[7] = 10855790;
                break;
            default:
                break;
        }

        // drawRoad reads this image's width and height each frame, so it must be non-null.
        this.horizonImage = horizonImage;
    }

    /**
     * Loads the circuit from mapN.dat and its minimap, builds the road
     * geometry and randomly places the lane markers.
     */
    public final void loadTrack() {
        // Clears the old circuit before reading, so a failed read leaves trackPoints null or
        // partly filled.
        trackPoints = null;
        // The resource name is built from the map index, for example "map3.dat". It holds a short
        // count followed by that many (x, y) short pairs.
        DataInputStream stream = new DataInputStream(
                this.getClass().getResourceAsStream(new StringBuffer().append("map").append(mapIndex).append(".dat").toString()));
        // The minimap image id is the base constant plus the map index, so each circuit has its
        // own image.
        minimapImage = BaseCanvas.loadImage(BaseCanvas.IMG_MINIMAP_BASE + mapIndex);
        try {
            // The count is a signed short, which limits a circuit to 32767 samples.
            short count = stream.readShort();
            trackPoints = new short[count][2];
            for (int point = 0; point < count; point++) {
                trackPoints[point][0] = stream.readShort();
                trackPoints[point][1] = stream.readShort();
            }
            stream.close();
        } catch (IOException ex) {
            // On an IOException the trace is printed and loading goes on. Samples not yet read
            // keep their default (0, 0).
            ex.printStackTrace();
        }

        // updateTrack computes targetAngle from the new points. It has to run before the next line
        // copies targetAngle.
        updateTrack();

        // Start without smoothing from the previous angle
        currentAngle = targetAngle;

        // Place the lane markers at even intervals, random lanes
        int spacing = trackPoints.length / (laneMarkers.length + 1);
        // spacing = length / 13 places the 12 groups at spacing, 2 * spacing, ... 12 * spacing. Example:
        // 1300 samples put markers at 100, 200, ... 1200.
        for (int group = 1; group <= laneMarkers.length; group++) {
            // Each group gets either one or two markers, all at position group * spacing, with -1
            // in the lanes left empty.
            int roll;
            // Lanes by roll: 90 and up uses lanes 0 and 1, 80..89 uses 0 and 2, 70..79 uses 1 and
            // 2, 51..69 uses lane 0 only, 31..50 uses lane 2 only, and anything lower uses lane 1
            // only.
            if ((roll = BaseCanvas.randomInt(0, 100)) >= 70) {
                if (roll >= 90) {
                    laneMarkers[group - 1][0] = (short) (group * spacing);
                    laneMarkers[group - 1][1] = (short) (group * spacing);
                    laneMarkers[group - 1][2] = -1;
                } else if (roll >= 80) {
                    laneMarkers[group - 1][0] = (short) (group * spacing);
                    laneMarkers[group - 1][2] = (short) (group * spacing);
                    laneMarkers[group - 1][1] = -1;
                } else {
                    laneMarkers[group - 1][2] = (short) (group * spacing);
                    laneMarkers[group - 1][1] = (short) (group * spacing);
                    laneMarkers[group - 1][0] = -1;
                }
            } else if (roll > 50) {
                laneMarkers[group - 1][0] = (short) (group * spacing);
                laneMarkers[group - 1][1] = -1;
                laneMarkers[group - 1][2] = -1;
            } else if (roll > 30) {
                laneMarkers[group - 1][0] = -1;
                laneMarkers[group - 1][2] = (short) (group * spacing);
                laneMarkers[group - 1][1] = -1;
            } else {
                laneMarkers[group - 1][2] = -1;
                laneMarkers[group - 1][1] = (short) (group * spacing);
                laneMarkers[group - 1][0] = -1;
            }
        }
    }

    /**
     * Returns 0 until loadTrack has read a circuit.
     */
    public final int getTrackLength() {
        if (trackPoints != null) {
            return trackPoints.length;
        }
        return 0;
    }

    /**
     * Returns the road direction at the car.
     *
     * @return orientation in degrees
     */
    public final int getTargetAngle() {
        return targetAngle;
    }

    /**
     * Returns the circuit index for a given position, wrapping around.
     *
     * @param position logical position along the circuit
     * @return valid index within the trackPoints array
     */
    public final int wrapIndex(int position) {
        // The loop adds the length until the position is non-negative, then the modulo folds
        // larger positions back. With 1000 samples, -5 gives 995 and 1003 gives 3.
        while (position < 0) {
            position += trackPoints.length;
        }
        return position % trackPoints.length;
    }

    /**
     * Returns the circuit orientation (degrees) at a given position,
     * looking 10 samples ahead.
     *
     * @param position start index
     * @return angle in degrees measured on the trackPoints coordinate system
     */
    public final int getDirectionAt(int position) {
        // The bearing runs from the wrapped position to the wrapped position + 10, so it stays
        // valid across the start line.
        return atan2Degrees(trackPoints[wrapIndex(position + 10)][1] - trackPoints[wrapIndex(position)][1],
                trackPoints[wrapIndex(position + 10)][0] - trackPoints[wrapIndex(position)][0]);
    }

    /**
     * Returns the next curve orientation (1 = left, 2 = right, 0 = straight ahead).
     *
     * @param position segment index
     * @param unused   unused
     */
    public final int getTurnDirection(int position, int unused) {
        // The second argument is not read.
        int index = wrapIndex(position);

        // The heading is taken 10 samples ahead, the same span getDirectionAt uses.
        int angle = atan2Degrees(
                trackPoints[wrapIndex(index + 10)][1] - trackPoints[wrapIndex(index)][1],
                trackPoints[wrapIndex(index + 10)][0] - trackPoints[wrapIndex(index)][0]);
        int sinA = sin(angle);
        int cosA = cos(angle);

        // Gives the lateral component of the vector to the sample 20 ahead, in the frame rotated
        // by the heading. This is the same formula as updateTrack uses before it negates x. The >>
        // 16 drops the fixed-point scale. For example, at heading 0 (sin 0, cos 65536) a point 30
        // units to +x gives 30.
        int cross = ((trackPoints[wrapIndex(index + 20)][0] - trackPoints[index][0]) * cosA
                - (trackPoints[wrapIndex(index + 20)][1] - trackPoints[index][1]) * sinA) >> 16;

        // Positive => right curve, negative => left curve
        if (cross > 15) {
            return 2;
        }
        if (cross < -15) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws the horizon strip, the road segments, tunnels, lane markers and
     * roadside scenery.
     *
     * @param g            graphics context
     * @param resultScreen also draws the finish banner
     */
    public final void drawRoad(Graphics g, int x, int y, boolean resultScreen) {

        // Mirroring starts at 1 so the first tile on each side of the centre tile gets transform
        // 2.
        int alter = 1;  // mirror every other horizon tile

        // Places the bottom of the horizon strip on the far road row. With far height 212 and a
        // strip of height H, the top is at 148 - H.
        BaseCanvas.drawImage(g, horizonImage, horizonOffset, viewHeight - roadPoints[roadPoints.length - 1][1] - horizonImage.getHeight());
        int tileX = horizonOffset - horizonImage.getWidth();
        // Tiles leftward until a tile starts past -width, so the whole left part of the screen is
        // covered wherever horizonOffset lies.
        while (tileX >= -horizonImage.getWidth()) {
            BaseCanvas.drawImage(g, horizonImage, tileX, viewHeight - roadPoints[roadPoints.length - 1][1] - horizonImage.getHeight(), alter != 0 ? 2 : 0);
            tileX -= horizonImage.getWidth();
            alter = alter == 0 ? 1 : 0;
        }
        // Reset so the right side follows the same alternation as the left.
        alter = 1;
        tileX = horizonOffset + horizonImage.getWidth();
        // Tiles rightward until x reaches the view width.
        while (tileX < viewWidth) {
            BaseCanvas.drawImage(g, horizonImage, tileX, viewHeight - roadPoints[roadPoints.length - 1][1] - horizonImage.getHeight(), alter != 0 ? 2 : 0);
            tileX += horizonImage.getWidth();
            alter = alter == 0 ? 1 : 0;
        }

        // Rows are drawn from far to near, so each nearer row covers what lies behind it.
        for (int row = roadPoints.length - 1; row > 0; row--) {

            // Parity uses row + trackPosition, so the stripes stay fixed to the track as rows
            // scroll. Advancing one sample swaps which colour each row gets.
            int groundColor = (row + trackPosition) % 2 == 0 ? palette[0] : palette[1];
            g.setColor(groundColor);
            // Fills the screen band between this row and the next nearer one across the full
            // width. For row 1 at height 48 over row 0 at 0, that is y 312 with height 48.
            g.fillRect(0, 360 - roadPoints[row][1], viewWidth, roadPoints[row][1] - roadPoints[row - 1][1]);

            // Example widths: height 48 gives 44 + 306 * 172 / 220 = 283, and the far row at 212
            // gives 55.
            int curW = getSegmentWidth(row);
            int prevW = getSegmentWidth(row - 1);

            int surfaceColor = palette[4];
            int shoulderColor = (row + trackPosition) % 2 == 0 ? palette[2] : palette[3];
            // Tunnel ranges are stored as (start, end) pairs. A row counts as inside only when it
            // lies strictly between them.
            for (int i = 0; i < GameData.tunnelRanges[mapIndex].length; i += 2) {
                if (row + trackPosition > GameData.tunnelRanges[mapIndex][i] && row + trackPosition < GameData.tunnelRanges[mapIndex][i + 1]) {
                    surfaceColor = palette[7];
                    shoulderColor = (row + trackPosition) % 2 == 0 ? palette[5] : palette[6];
                    break;
                }
            }

            int shoulder = getPerspectiveOffset(row);  // lateral shoulder width
            int prevShoulder = getPerspectiveOffset(row - 1);
            // Far and near left edges include the shoulder. For example, row 1 with offset 0,
            // width 283, shoulder 63 and lane 0 gives farX = 180 - 141 - 63 = -24.
            int farX = 180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - shoulder;
            int farY = 360 - roadPoints[row][1];
            int nearX = 180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder;
            int nearY = 360 - roadPoints[row - 1][1];
            // The first pair of triangles covers the road plus a shoulder of that width on each side
            // (curSpan, prevSpan). The surface-colour pair drawn after it covers only the middle
            // curW, so only the shoulders keep the alternating colour.
            int prevSpan = (prevShoulder << 1) + prevW;
            int curSpan = (shoulder << 1) + curW;

            // Draw road segment (two triangles)
            g.setColor(shoulderColor);
            // The first two triangles fill the trapezoid between the two rows in the shoulder
            // colour. The next two lay the surface over its middle.
            BaseCanvas.fillTriangle(g, farX, farY, nearX, nearY, farX + curSpan, farY, shoulderColor);
            BaseCanvas.fillTriangle(g, nearX, nearY, farX + curSpan, farY, nearX + prevSpan, nearY, shoulderColor);
            BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] - (curW >> 1) - car.getLane(), 360 - roadPoints[row][1], 180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane(), 360 - roadPoints[row - 1][1], 180 + roadPoints[row][0] + (curW >> 1) - car.getLane(), 360 - roadPoints[row][1], surfaceColor);
            BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] + (curW >> 1) - car.getLane(), 360 - roadPoints[row][1], 180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane(), 360 - roadPoints[row - 1][1], 180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane(), 360 - roadPoints[row - 1][1], surfaceColor);

            // Draw lane markers on this segment when applicable
            for (int marker = 0; marker < laneMarkers.length; marker++) {
                // A marker shows on a row only when its stored index equals the wrapped circuit
                // index of that row.
                for (int lane = 0; lane < 3; lane++) {
                    if (laneMarkers[marker][lane] != -1 && wrapIndex(row + trackPosition) == laneMarkers[marker][lane]) {
                        // Lane centres sit a quarter of the row width left or right of the road
                        // centre, which matches the ±maxScale / 4 spacing used in isNearObstacle.
                        int dx = lane == 0 ? -(curW >> 2) : (lane == 1 ? 0 : (curW >> 2));
                        int prevDx = lane == 0 ? -(prevW >> 2) : (lane == 1 ? 0 : (prevW >> 2));

                        // Diagonal lines forming the marker
                        g.setColor(5634041);
                        // These four lines draw a V from the lane centre on the far edge to ±prevW
                        // / 8 on the near edge. Each line is doubled 1 px aside for thickness.
                        g.drawLine(180 + roadPoints[row][0] - car.getLane() + dx, 360 - roadPoints[row][1], 180 + roadPoints[row - 1][0] + (prevW >> 3) - car.getLane() + prevDx, 360 - roadPoints[row - 1][1]);
                        g.drawLine(180 + roadPoints[row][0] - car.getLane() + 1 + dx, 360 - roadPoints[row][1], 180 + roadPoints[row - 1][0] + (prevW >> 3) - car.getLane() + 1 + prevDx, 360 - roadPoints[row - 1][1]);
                        g.drawLine(180 + roadPoints[row][0] - car.getLane() + dx, 360 - roadPoints[row][1], 180 + roadPoints[row - 1][0] - (prevW >> 3) - car.getLane() + prevDx, 360 - roadPoints[row - 1][1]);
                        g.drawLine(180 + roadPoints[row][0] - car.getLane() - 1 + dx, 360 - roadPoints[row][1], 180 + roadPoints[row - 1][0] - (prevW >> 3) - car.getLane() - 1 + prevDx, 360 - roadPoints[row - 1][1]);
                        int deltaY = roadPoints[row][1] - roadPoints[row - 1][1];
                        // Deeper rows get more chevrons. With pitch 0, rows 1 to 5 (steps 48 down
                        // to 18) get three, rows 6 to 9 get two, and rows further out get one.
                        if (deltaY > 5) {
                            g.drawLine(180 + roadPoints[row][0] - car.getLane() + dx, 360 - roadPoints[row][1] + deltaY / 2, 180 + roadPoints[row - 1][0] + (prevW >> 3) - car.getLane() - deltaY / 2 + prevDx, 360 - roadPoints[row - 1][1]);
                            g.drawLine(180 + roadPoints[row][0] - car.getLane() + 1 + dx, 360 - roadPoints[row][1] + deltaY / 2, 180 + roadPoints[row - 1][0] + (prevW >> 3) - car.getLane() + 1 - deltaY / 2 + prevDx, 360 - roadPoints[row - 1][1]);
                            g.drawLine(180 + roadPoints[row][0] - car.getLane() + dx, 360 - roadPoints[row][1] + deltaY / 2, 180 + roadPoints[row - 1][0] - (prevW >> 3) - car.getLane() + deltaY / 2 + prevDx, 360 - roadPoints[row - 1][1]);
                            g.drawLine(180 + roadPoints[row][0] - car.getLane() - 1 + dx, 360 - roadPoints[row][1] + deltaY / 2, 180 + roadPoints[row - 1][0] - (prevW >> 3) - car.getLane() - 1 + deltaY / 2 + prevDx, 360 - roadPoints[row - 1][1]);
                        }
                        if (deltaY > 15) {
                            g.drawLine(180 + roadPoints[row][0] - car.getLane() + dx, 360 - roadPoints[row][1] + deltaY / 4, 180 + roadPoints[row - 1][0] + (prevW >> 3) - car.getLane() - deltaY / 4 + prevDx, 360 - roadPoints[row - 1][1]);
                            g.drawLine(180 + roadPoints[row][0] - car.getLane() + 1 + dx, 360 - roadPoints[row][1] + deltaY / 4, 180 + roadPoints[row - 1][0] + (prevW >> 3) - car.getLane() + 1 - deltaY / 4 + prevDx, 360 - roadPoints[row - 1][1]);
                            g.drawLine(180 + roadPoints[row][0] - car.getLane() + dx, 360 - roadPoints[row][1] + deltaY / 4, 180 + roadPoints[row - 1][0] - (prevW >> 3) - car.getLane() + deltaY / 4 + prevDx, 360 - roadPoints[row - 1][1]);
                            g.drawLine(180 + roadPoints[row][0] - car.getLane() - 1 + dx, 360 - roadPoints[row][1] + deltaY / 4, 180 + roadPoints[row - 1][0] - (prevW >> 3) - car.getLane() - 1 + deltaY / 4 + prevDx, 360 - roadPoints[row - 1][1]);
                        }
                    }
                }
            }

            // Draw tunnel walls and ceiling
            shoulder = getPerspectiveOffset(row);
            prevShoulder = getPerspectiveOffset(row - 1);
            // The same strict range test as for the road colours decides whether walls and ceiling
            // are drawn.
            for (int i = 0; i < GameData.tunnelRanges[mapIndex].length; i += 2) {
                if (row + trackPosition > GameData.tunnelRanges[mapIndex][i] && row + trackPosition < GameData.tunnelRanges[mapIndex][i + 1]) {
                    // Each row darkens the colour by 4 per channel for walls and 2 per channel for
                    // the ceiling. At row 19 the wall loses 0x4C and the ceiling 0x26 per channel,
                    // which stays non-negative for both base colours.
                    int wallColor = tunnelColors[0] - row * 0x40404;
                    int ceilingColor = tunnelColors[1] - row * 0x20202;

                    g.setColor(wallColor);
                    if (row == roadPoints.length - 1) {
                        g.fillRect(180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - shoulder, 135, curW + (shoulder << 1), roadPoints[row][1] - 135);
                    }
                    // entrance frame
                    g.setColor(tunnelColors[0]);

                    // The ceiling line is 135 at the farthest row and rises for nearer rows,
                    // following 135 - (roadPoints[last][1] - roadPoints[r][1]). These six
                    // triangles frame the entrance in the base wall colour, running from each road
                    // edge outward by prevShoulder and up to that line.
                    BaseCanvas.fillTriangle(g,
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder,
                            360 - roadPoints[row - 1][1],
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - (prevShoulder << 1),
                            360 - roadPoints[row - 1][1],
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder,
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]),
                            tunnelColors[0]);
                    // The six triangles pair up: two for the left post, two for the right post and
                    // two for the lintel across the top.
                    BaseCanvas.fillTriangle(g,
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - (prevShoulder << 1),
                            360 - roadPoints[row - 1][1],
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder,
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]),
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - (prevShoulder << 1),
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]) - shoulder,
                            tunnelColors[0]);
                    BaseCanvas.fillTriangle(g,
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder,
                            360 - roadPoints[row - 1][1],
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + (prevShoulder << 1),
                            360 - roadPoints[row - 1][1],
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder,
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]),
                            tunnelColors[0]);
                    BaseCanvas.fillTriangle(g,
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + (prevShoulder << 1),
                            360 - roadPoints[row - 1][1],
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder,
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]),
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + (prevShoulder << 1),
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]) - shoulder,
                            tunnelColors[0]);
                    BaseCanvas.fillTriangle(g,
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder,
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]),
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - (prevShoulder << 1),
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]) - shoulder,
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder,
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]),
                            tunnelColors[0]);
                    BaseCanvas.fillTriangle(g,
                            180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - (prevShoulder << 1),
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]) - shoulder,
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder,
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]),
                            180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + (prevShoulder << 1),
                            135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]) - shoulder,
                            tunnelColors[0]);

                    // left wall
                    g.setColor(wallColor);
                    // Each wall is a quad from the road edge plus shoulder at ground level up to
                    // the ceiling line of that row, split into two triangles.
                    BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - shoulder, 360 - roadPoints[row][1], 180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder, 360 - roadPoints[row - 1][1], 180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - shoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), wallColor);
                    BaseCanvas.fillTriangle(g, 180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder, 360 - roadPoints[row - 1][1], 180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - shoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), 180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), wallColor);

                    // right wall
                    BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] + (curW >> 1) - car.getLane() + shoulder, 360 - roadPoints[row][1], 180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder, 360 - roadPoints[row - 1][1], 180 + roadPoints[row][0] + (curW >> 1) - car.getLane() + shoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), wallColor);
                    BaseCanvas.fillTriangle(g, 180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder, 360 - roadPoints[row - 1][1], 180 + roadPoints[row][0] + (curW >> 1) - car.getLane() + shoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), 180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), wallColor);

                    // ceiling
                    g.setColor(ceilingColor);
                    // The ceiling spans both walls between the ceiling lines of this row and the
                    // nearer one.
                    BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - shoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), 180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), 180 + roadPoints[row][0] + (curW >> 1) - car.getLane() + shoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), ceilingColor);
                    BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] + (curW >> 1) - car.getLane() + shoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), 180 + roadPoints[row - 1][0] - (prevW >> 1) - car.getLane() - prevShoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), 180 + roadPoints[row - 1][0] + (prevW >> 1) - car.getLane() + prevShoulder, 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), ceilingColor);

                    // At the nearest drawn row, the area from each wall out to the screen side is
                    // filled with wall colour from top to bottom, so nothing outside the tunnel
                    // shows through.
                    if (row == 1) {
                        g.setColor(wallColor);
                        BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - prevShoulder, 360 - roadPoints[row][1], 180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - prevShoulder, 0, 0, viewHeight, wallColor);
                        BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] - (curW >> 1) - car.getLane() - prevShoulder, 0, 0, viewHeight, 0, 0, wallColor);
                        BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] + (curW >> 1) - car.getLane() + prevShoulder, 360 - roadPoints[row][1], 180 + roadPoints[row][0] + (curW >> 1) - car.getLane() + prevShoulder, 0, viewWidth, viewHeight, wallColor);
                        BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] + (curW >> 1) - car.getLane() + prevShoulder, 0, viewWidth, viewHeight, viewWidth, 0, wallColor);
                    }
                    // ceiling light every 8 segments
                    if ((row + trackPosition) % 8 == 0) {
                        // The light is a narrow quad on the ceiling, curW / 8 + shoulder / 2 wide,
                        // centred on the road.
                        g.setColor(16773971);
                        BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] - (curW >> 4) - car.getLane() - (shoulder >> 2), 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), 180 + roadPoints[row - 1][0] - (prevW >> 4) - car.getLane() - (prevShoulder >> 2), 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), 180 + roadPoints[row][0] + (curW >> 4) - car.getLane() + (shoulder >> 2), 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), 16773971);
                        BaseCanvas.fillTriangle(g, 180 + roadPoints[row][0] + (curW >> 4) - car.getLane() + (shoulder >> 2), 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row][1]), 180 + roadPoints[row - 1][0] - (prevW >> 4) - car.getLane() - (prevShoulder >> 2), 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), 180 + roadPoints[row - 1][0] + (prevW >> 4) - car.getLane() + (prevShoulder >> 2), 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), 16773971);

                        g.setColor(12034057);
                        // The strip below the light is a quarter of the row's depth. For row 1
                        // with step 48 that is 12 px.
                        int stripHeight = (roadPoints[row][1] - roadPoints[row - 1][1]) / 4;
                        g.fillRect(180 + roadPoints[row - 1][0] - (prevW >> 4) - car.getLane() - (prevShoulder >> 2), 135 - (roadPoints[roadPoints.length - 1][1] - roadPoints[row - 1][1]), ((prevShoulder >> 2) + (prevW >> 4)) << 1, stripHeight);
                    }
                }
            }
        }

        // Draw roadside scenery outside tunnels
        for (int row = roadPoints.length - 1; row > 0; row--) {
            // Scenery is skipped within 10 samples of either end of a tunnel range, not just
            // inside it, so objects do not poke through tunnel mouths.
            int nearTunnel = 0;
            for (int i = 0; i < GameData.tunnelRanges[mapIndex].length; i += 2) {
                if (row + trackPosition > GameData.tunnelRanges[mapIndex][i] - 10 && row + trackPosition < GameData.tunnelRanges[mapIndex][i + 1] + 10) {
                    nearTunnel = 1;
                    break;
                }
            }
            if (nearTunnel == 0) {
                // Scenery is drawn in a second far-to-near pass after all road rows, so it covers
                // road and tunnel edges. Every pattern repeats every 20 samples. Object size grows
                // with roadPoints.length - row: 1 at the farthest row and 19 at the nearest.
                switch (theme) {
                    // x and y are set to the centre column and bottom line here, and the theme
                    // 2..5 branches pass the same constants.
                    case 0: {
                        x = 180;
                        y = 360;
                        // rowWidth locates the road edges, and objects sit beyond them by the
                        // scaled side offsets.
                        int rowWidth = getSegmentWidth(row);
                        int[] sideOffset = new int[2];
                        // Side offsets scale with row width / maxScale, so spacing shrinks with
                        // distance. At the nearest row (width 350) sideOffset[0] is 250; at width 55 it
                        // is 39.
                        sideOffset[0] = getSegmentWidth(row) * 250 / maxScale;
                        // The near offset is 100/350 of the row width, 100 at the nearest row and
                        // 15 at the far one.
                        sideOffset[1] = getSegmentWidth(row) * 100 / maxScale;
                        // One 20-sample cycle places buildings at 0, 5, 6, 10, 11 and 15, and tree
                        // templates at 1, 2, 5, 10 and 15.
                        if ((row + trackPosition) % 20 == 0) {
                            // Building arguments are floors, width and height, growing with p = 20
                            // - row. At row 1, p = 19 gives width 10 + 95 / 3 = 41 and height 24.
                            drawBuilding(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], 4, 10 + 5 * (roadPoints.length - row) / 3, 5 + (roadPoints.length - row));
                        } else if ((row + trackPosition) % 20 == 1) {
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 2) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 5) {
                            // At row 1 the object is 10 + 19 / 2 = 19 wide and 40 + 38 = 78 tall.
                            drawRoundTree(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], 10 + (roadPoints.length - row) / 2, 40 + 2 * (roadPoints.length - row));
                            drawBuilding(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], 2, 10 + 5 * (roadPoints.length - row) / 3, 5 + (roadPoints.length - row));
                        } else if ((row + trackPosition) % 20 == 6) {
                            drawBuilding(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], 3, 10 + 5 * (roadPoints.length - row) / 3, 5 + 3 * (roadPoints.length - row) / 2);
                        } else if ((row + trackPosition) % 20 == 10) {
                            drawBuilding(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], 2, 10 + 3 * (roadPoints.length - row) / 2, 5 + (roadPoints.length - row));
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 11) {
                            drawBuilding(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], 1, 10 + 3 * (roadPoints.length - row) / 2, 5 + (roadPoints.length - row));
                        } else if ((row + trackPosition) % 20 == 15) {
                            drawBuilding(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], 3, 10 + (roadPoints.length - row), 5 + (roadPoints.length - row));
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        }
                        break;
                    }

                    case 1: {
                        x = 180;
                        y = 360;
                        int rowWidth = getSegmentWidth(row);
                        int[] sideOffset = new int[2];
                        // Theme 1 puts its near trees at 100/350 of the width and its far trees at
                        // 400/350.
                        sideOffset[0] = getSegmentWidth(row) * 100 / maxScale;
                        sideOffset[1] = getSegmentWidth(row) * 400 / maxScale;
                        // Most slots in the cycle draw a left and right pair, alternating between
                        // the near and far offset.
                        if ((row + trackPosition) % 20 == 0) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 1) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 2) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 3) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 5) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 7) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 10) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 12) {
                            drawRoundTree(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], 10 + (roadPoints.length - row) / 2, 40 + 2 * (roadPoints.length - row));
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 13) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 15) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 16) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 17) {
                            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
                        } else if ((row + trackPosition) % 20 == 18) {
                            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
                            drawRoundTree(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], 10 + (roadPoints.length - row) / 2, 40 + 2 * (roadPoints.length - row));
                        }
                        break;
                    }

                    // Themes 2 to 5 delegate to helpers that use the same 20-sample cycle and
                    // centre column.
                    case 2:
                        drawRoadsideTrees(180, 360, row, g);
                        break;

                    case 3:
                        drawRoadsidePines(180, 360, row, g);
                        break;

                    case 4:
                        drawRoadsideSigns(180, 360, row, g);
                        break;

                    case 5:
                        drawRoadsideFlags(180, 360, row, g);
                        break;

                    default:
                        break;
                }
            }
        }

        // The banner is drawn after the scenery, so it covers objects on its row.
        if (resultScreen) {
            drawFinishBanner(g, 180, 360);
        }
    }

    /**
     * Draws the track map and, while blinking, the start point.
     *
     * @param g graphics context
     */
    public final void drawMinimap(Graphics g, int x, int y) {
        // Track coordinates are divided by 12 and offset by (10, 35) to fit the minimap. For
        // example, sample (600, 240) becomes a 4 by 4 dot at (59, 54).
        BaseCanvas.drawImage(g, minimapImage, 10, 35);
        // draw start/finish point
        if (blinkState) {
            // updateTrack toggles blinkState on every update, so the start dot shows on every
            // other frame.
            g.setColor(0xFF0000);
            // The dot marks trackPoints[0], the sample the circuit starts from.
            g.fillRect(10 + trackPoints[0][0] / 12 - 1, 35 + trackPoints[0][1] / 12 - 1, 4, 4);
        }
    }

    /**
     * Draws a racer's marker on the map; the player's marker is orange.
     *
     * @param g        graphics context
     * @param trackPos racer's circuit index
     * @param player   true if it corresponds to the player
     */
    public final void drawMinimapMarker(Graphics g, int x, int y, int trackPos, boolean player) {
        // Wrapping lets callers pass positions counted across several laps.
        int index = wrapIndex(trackPos);

        // The player gets orange and every other racer blue, using the same scaling as
        // drawMinimap.
        if (player) {
            g.setColor(0xFF8A00);
        } else {
            g.setColor(0x8AFF);
        }
        g.fillRect(10 + trackPoints[index][0] / 12 - 1, 35 + trackPoints[index][1] / 12 - 1, 4, 4);
    }

    /**
     * Draws the finish-line banner on the segment where the circuit ends.
     *
     * @param x center X
     * @param y Y origin
     */
    private void drawFinishBanner(Graphics g, int x, int y) {
        // Finds the row that shows the circuit's last sample. This happens only while car.trackPos
        // is within 19 samples of the track length.
        for (int row = roadPoints.length - 1; row > 0; row--) {
            if (car.trackPos + row == trackPoints.length) {
                // The structure is 12 px wider than the road. Faces are drawn from the left edge
                // and mirrored about left + width.
                int width = getSegmentWidth(row) + 12;
                // left is the structure's left edge. Mirrored faces are placed from left + width
                // so the two halves meet symmetrically.
                int left = x + roadPoints[row][0] - car.getLane() - (width >> 1);
                // base is the screen y of the row. Points are subtracted from it because template
                // y grows upward.
                int base = y - roadPoints[row][1];

                int color = 13488828;
                // Six faces, each drawn once from the left edge and once mirrored from the right,
                // in back-to-front colour order.
                drawFace(g, 0, 1, 2, 3, left, base, color);
                drawMirroredFace(g, 0, 1, 2, 3, left + width, base, color);
                color = 7041886;
                drawFace(g, 2, 3, 9, 10, left, base, color);
                drawMirroredFace(g, 2, 3, 9, 10, left + width, base, color);
                color = 6186575;
                drawFace(g, 1, 3, 8, 10, left, base, color);
                drawMirroredFace(g, 1, 3, 8, 10, left + width, base, color);
                color = 13489600;
                drawFace(g, 4, 5, 6, 7, left, base, color);
                drawMirroredFace(g, 4, 5, 6, 7, left + width, base, color);
                color = 8949883;
                drawFace(g, 6, 7, 9, 10, left, base, color);
                drawMirroredFace(g, 6, 7, 9, 10, left + width, base, color);
                color = 4739129;
                drawFace(g, 5, 7, 10, 11, left, base, color);
                drawMirroredFace(g, 5, 7, 10, 11, left + width, base, color);
                return;
            }
        }
    }

    /**
     * Draws the finish gate with its checkered band.
     *
     * @param g Graphics
     */
    public final void drawFinishGate(Graphics g, int x, int y) {
        // Points 12 and 13 share one translation in updateTrack, so the band height is 66 - 55 =
        // 11 in all cases and each square is 5 px.
        int squareSize = (structurePoints[12][1] - structurePoints[13][1]) / 2;
        // Uses the same end-of-circuit row test as drawFinishBanner.
        for (int row = roadPoints.length - 1; row > 0; row--) {
            if (car.trackPos + row == trackPoints.length) {
                // The gate is wider than the road by 12 px plus twice gateSpread.
                int width = getSegmentWidth(row) + 12 + (gateSpread << 1);
                // Unlike the banner, the gate widens by twice gateSpread to match the inward shift
                // applied to some points.
                int left = 180 + roadPoints[row][0] - car.getLane() - (width >> 1);
                int base = 360 - roadPoints[row][1];

                int color = 8291196;
                g.setColor(color);
                // The band between points 12 and 13 is drawn from the left and mirrored on the
                // right.
                BaseCanvas.fillTriangle(g, left + structurePoints[12][0], base - structurePoints[12][1], left - structurePoints[12][0] + width, base - structurePoints[12][1], left + structurePoints[13][0], base - structurePoints[13][1], color);
                BaseCanvas.fillTriangle(g, left - structurePoints[12][0] + width, base - structurePoints[12][1], left + structurePoints[13][0], base - structurePoints[13][1], left - structurePoints[13][0] + width, base - structurePoints[13][1], color);

                color = 4344900;
                g.setColor(color);
                // The lower band runs from point 13 down to point 14. Point 14 was lowered by the
                // row number in updateTrack.
                BaseCanvas.fillTriangle(g, left + structurePoints[13][0], base - structurePoints[13][1], left - structurePoints[13][0] + width, base - structurePoints[13][1], left + structurePoints[14][0], base - structurePoints[14][1], color);
                BaseCanvas.fillTriangle(g, left - structurePoints[13][0] + width, base - structurePoints[13][1], left + structurePoints[14][0], base - structurePoints[14][1], left - structurePoints[14][0] + width, base - structurePoints[14][1], color);

                int drawColor;
                // upper row of squares
                for (int square = 0; square < 4; square++) {
                    // The upper row starts black and the lower row starts white, so the two rows
                    // of four squares per side form a checker.
                    if (square % 2 != 0) {
                        g.setColor(0xffffff);
                        drawColor = 0xffffff;
                    } else {
                        g.setColor(0x0);
                        drawColor = 0x0;
                    }

                    // Each square is two triangles, placed from the left edge. The next two
                    // triangles mirror it from left + width.
                    BaseCanvas.fillTriangle(g, left + structurePoints[12][0] + square * squareSize, base - structurePoints[12][1], left + structurePoints[12][0] + (square + 1) * squareSize, base - structurePoints[12][1], left + structurePoints[15][0] + square * squareSize, base - structurePoints[12][1] + squareSize, drawColor);
                    BaseCanvas.fillTriangle(g, left + structurePoints[12][0] + (square + 1) * squareSize, base - structurePoints[12][1], left + structurePoints[15][0] + square * squareSize, base - structurePoints[12][1] + squareSize, left + structurePoints[15][0] + (square + 1) * squareSize, base - structurePoints[15][1], drawColor);

                    BaseCanvas.fillTriangle(g, left - structurePoints[12][0] - square * squareSize + width, base - structurePoints[12][1], left - structurePoints[12][0] - (square + 1) * squareSize + width, base - structurePoints[12][1], left - structurePoints[15][0] - square * squareSize + width, base - structurePoints[12][1] + squareSize, drawColor);
                    BaseCanvas.fillTriangle(g, left - structurePoints[12][0] - (square + 1) * squareSize + width, base - structurePoints[12][1], left - structurePoints[15][0] - square * squareSize + width, base - structurePoints[12][1] + squareSize, left - structurePoints[15][0] - (square + 1) * squareSize + width, base - structurePoints[15][1], drawColor);
                }

                // lower row of squares
                for (int square = 0; square < 4; square++) {
                    if (square % 2 == 0) {
                        g.setColor(0xffffff);
                        drawColor = 0xffffff;
                    } else {
                        g.setColor(0x0);
                        drawColor = 0x0;
                    }

                    BaseCanvas.fillTriangle(g, left + structurePoints[15][0] + square * squareSize, base - structurePoints[15][1], left + structurePoints[15][0] + (square + 1) * squareSize, base - structurePoints[15][1], left + structurePoints[13][0] + square * squareSize, base - structurePoints[15][1] + squareSize, drawColor);
                    BaseCanvas.fillTriangle(g, left + structurePoints[15][0] + (square + 1) * squareSize, base - structurePoints[15][1], left + structurePoints[13][0] + square * squareSize, base - structurePoints[15][1] + squareSize, left + structurePoints[13][0] + (square + 1) * squareSize, base - structurePoints[13][1], drawColor);

                    BaseCanvas.fillTriangle(g, left - structurePoints[15][0] - square * squareSize + width, base - structurePoints[15][1], left - structurePoints[15][0] - (square + 1) * squareSize + width, base - structurePoints[15][1], left - structurePoints[13][0] - square * squareSize + width, base - structurePoints[15][1] + squareSize, drawColor);
                    BaseCanvas.fillTriangle(g, left - structurePoints[15][0] - (square + 1) * squareSize + width, base - structurePoints[15][1], left - structurePoints[13][0] - square * squareSize + width, base - structurePoints[15][1] + squareSize, left - structurePoints[13][0] - (square + 1) * squareSize + width, base - structurePoints[13][1], drawColor);
                }
                return;
            }
        }
    }

    /**
     * Fills the quad a, b, c, d as triangles (a, b, c) and (b, c, d), so b and c must be the
     * shared diagonal. Points are offsets from (x, y) with y pointing up.
     */
    private void drawFace(Graphics g, int aIndex, int bIndex, int cIndex, int dIndex, int x, int y, int color) {
        g.setColor(color);
        BaseCanvas.fillTriangle(g, x + structurePoints[aIndex][0], y - structurePoints[aIndex][1], x + structurePoints[bIndex][0], y - structurePoints[bIndex][1], x + structurePoints[cIndex][0], y - structurePoints[cIndex][1], color);
        BaseCanvas.fillTriangle(g, x + structurePoints[bIndex][0], y - structurePoints[bIndex][1], x + structurePoints[cIndex][0], y - structurePoints[cIndex][1], x + structurePoints[dIndex][0], y - structurePoints[dIndex][1], color);
    }

    // draw mirror faces
    private void drawMirroredFace(Graphics g, int aIndex, int bIndex, int cIndex, int dIndex, int x, int y, int color) {
        // Same quad split as drawFace, with x offsets negated so the face is mirrored about x.
        g.setColor(color);
        BaseCanvas.fillTriangle(g, x - structurePoints[aIndex][0], y - structurePoints[aIndex][1], x - structurePoints[bIndex][0], y - structurePoints[bIndex][1], x - structurePoints[cIndex][0], y - structurePoints[cIndex][1], color);
        BaseCanvas.fillTriangle(g, x - structurePoints[bIndex][0], y - structurePoints[bIndex][1], x - structurePoints[cIndex][0], y - structurePoints[cIndex][1], x - structurePoints[dIndex][0], y - structurePoints[dIndex][1], color);
    }

    /**
     * Sine of an angle in degrees using the table.
     *
     * @return sin(alpha) in fixed point 16.16
     */
    public static int sin(int alpha) {
        // Adding 3600 keeps the modulo non-negative for angles down to -3600. For example, -30
        // becomes 330, which returns -sineTable[30].
        alpha += 3600;
        int index;

        // Folds each quadrant onto the 0..90 table. For example, 120 reads sineTable[60] and 200
        // gives -sineTable[20].
        if ((index = alpha % 360) <= 90) {
            return sineTable[index];
        }
        if (index <= 180) {
            return sineTable[180 - index];
        }
        if (index <= 270) {
            return -sineTable[index - 180];
        }
        return -sineTable[360 - index];
    }

    /**
     * Returns the cosine of an angle in degrees.
     *
     * @return cos(alpha) in fixed point 16.16
     */
    public static int cos(int alpha) {
        alpha += 3600;
        int index;
        // Uses cos a = sin(a + 90). Above 270 it subtracts 270, which is +90 - 360. For example,
        // 300 uses sin(30).
        if ((index = alpha % 360) <= 270) {
            return sin(index + 90);
        } else {
            return sin(index - 270);
        }

    }

    /**
     * Derives the orientation of a vector from its two components, using an
     * integer square root and a lookup in sineTable.
     *
     * @return angle in degrees in [0..360)
     */
    private int atan2Degrees(int y, int x) {
        // The result is a bearing measured from +y toward +x, so a vector of length L at angle a
        // has x = L sin a and y = L cos a. Every caller in this class passes differences between
        // samples 8, 10 or 20 apart.
        int root;
        int scaledX;
        int bit;
        int ratio;
        int trial;
        int remainder;
        int angle;
        // A vector with no y component points along ±x. With x positive the result is 90;
        // otherwise, zero length included, it is 270.
        if (y == 0) {
            if (x > 0) {
                return 90;
            }
            return 270;
        }
        angle = 0;
        // Scaling x to 16.16 before dividing by the length makes the ratio directly comparable
        // with sineTable.
        scaledX = x << 16;
        // remainder starts as the squared length and is consumed by the root search.
        remainder = y * y + x * x;
        root = 0;
        // Integer square root by successive approximation
        for (bit = 0x100000; bit != 0; bit >>= 2) {
            // The search starts at 4^10, so it can find roots up to 2047 and resolves exact
            // squares exactly. For 25 it gives 5.
            trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        }
        // ratio is |x| / length in 16.16, the sine of the angle from the y axis. Example: y = 3, x =
        // 4 gives root 5 and ratio = 262144 / 5 = 52428. That lies between sineTable[53] = 52339 and
        // sineTable[54] = 53019, so the angle is 53.
        ratio = scaledX / root;
        // Locate the angle (0-90) whose sine bounds this ratio
        angle = findAngleIndex(BaseCanvas.absValue(ratio), angle);
        // Rotate to the correct quadrant
        if (y > 0 && x >= 0) {
            // The quadrant is chosen from the signs: y < 0 reflects the angle to 180 - a or 180 +
            // a, and x < 0 with y > 0 gives 360 - a.
            return angle;
        } else if (y > 0 && x < 0) {
            return 360 - angle;
        } else if (y < 0 && x >= 0) {
            return 180 - angle;
        } else {
            return 180 + angle;
        }
    }

    // Recursively locates the entry of the sine table that bounds value
    private int findAngleIndex(int value, int index) {
        // Returns the largest index whose sine does not exceed value, searching upward from index
        // one entry per call. Values at or past sineTable[90] give 90.
        if (index + 1 > 90) { // end of table
            return 90;
        } else if (value >= sineTable[index] && value < sineTable[index + 1]) { // angle found
            return index;
        } else {
            return findAngleIndex(value, index + 1);
        }
    }

    /**
     * Half of maxScale, which is 175.
     */
    public static int getHalfMaxScale() {
        return maxScale >> 1;
    }

    /**
     * Computes the projected road width of a segment from its screen height.
     *
     * @param row segment index
     * @return width in pixels
     */
    public final int getSegmentWidth(int row) {
        // Width shrinks linearly with screen height, from 350 at height 0 to 44 at 220. For
        // example, height 100 gives 44 + 306 * 120 / 220 = 210. A negative height from pitch gives
        // more than 350.
        return 44 + (maxScale - 44) * (cameraHeight - roadPoints[row][1]) / cameraHeight;
    }

    /**
     * Shoulder width shrinks with height. Height 0 gives 3 + 77 = 80, 48 gives 63, and 212 gives
     * 5.
     */
    private int getPerspectiveOffset(int row) {
        return 3 + 7 * (cameraHeight - roadPoints[row][1]) / 20;
    }

    /**
     * Recomputes the projection of the visible segments around the car, places
     * the finish structure, scrolls the horizon and animates theme elements.
     */
    public final void updateTrack() {
        // The view starts one sample behind the car, so row r shows circuit index
        // car.trackPos - 1 + r. The heading is taken 8 samples ahead, while getDirectionAt
        // and getTurnDirection look 10 and 20 ahead.
        trackPosition = wrapIndex(car.trackPos - 1);
        // The heading spans 8 samples from the sample just behind the car.
        targetAngle = atan2Degrees(trackPoints[wrapIndex(trackPosition + 8)][1] - trackPoints[trackPosition][1], trackPoints[wrapIndex(trackPosition + 8)][0] - trackPoints[trackPosition][0]);
        // Both values are 16.16 fixed point, shared by the rotation of every row in the loop
        // below.
        int sinA = sin(targetAngle);
        int cosA = cos(targetAngle);
        int[] xy = new int[2]; // [0]=dx projected, [1]=dy projected

        // Base segment (closest to the car), relative to origin
        roadPoints[0][0] = 0;
        // Row 0 is the origin that all later heights build on. Pitch is applied to it after the
        // loop.
        roadPoints[0][1] = 0;

        // magnitude is the height step for the next row and decays in the loop.
        int magnitude = baseSegmentStep;
        // Read once per update and applied after the rows are built.
        int pitch = car.getTiltOffset();

        for (int point = 1; point < roadPoints.length; point++) {
            int heightStep;
            // Wrapping lets the visible rows cross the start line.
            int index = wrapIndex(point + trackPosition);
            // Rotate trackPoints so the car orientation points up the screen
            int dx = trackPoints[index][0] - trackPoints[trackPosition][0];
            int dy = trackPoints[index][1] - trackPoints[trackPosition][1];
            // Rotating by the heading brings the heading direction itself to lateral 0. Only the
            // lateral value is stored; the row height comes from the decaying step, not from
            // xy[1].
            xy[0] = (dx * cosA - dy * sinA) >> 16;
            xy[1] = (dx * sinA + dy * cosA) >> 16;

            // Mirror horizontally
            xy[0] = -xy[0];

            // Each segment is shorter than the previous one
            heightStep = magnitude <= 0 ? 1 : magnitude;
            // The step never drops below 1, which keeps heights strictly increasing after the
            // first rows.
            roadPoints[point][1] = (short) (roadPoints[point - 1][1] + heightStep);
            magnitude = magnitude * 95 / 120;

            // The negated lateral value becomes this row's horizontal offset from the screen
            // centre.
            roadPoints[point][0] = (short) xy[0];

            // Ignore negligible lateral deviation
            if (BaseCanvas.absValue(roadPoints[point][0]) < 2) {
                // Offsets of magnitude below 2 copy the previous row's offset, which removes
                // one-pixel jitter on straights.
                roadPoints[point][0] = roadPoints[point - 1][0];
            }
        }
        // Lowers row 0 by the full tilt and rows 1..10 by a tilt that decays by 95/120 each step.
        // For example, tilt 20 lowers rows 1..8 by 20, 15, 11, 8, 6, 4, 3 and 2, then stops once
        // the tilt reaches 1.
        roadPoints[0][1] = (short) -pitch;
        // Lower the first segments by a decaying tilt offset
        for (int i = 0; i < 10 && pitch > 1; pitch = pitch * 95 / 120, i++) {
            roadPoints[i + 1][1] -= pitch;
        }

        // Uses the same end-of-circuit row test as the two finish drawing methods.
        for (int row = roadPoints.length - 1; row > 0; row--) {
            if (car.trackPos + row == trackPoints.length) { // segment where the circuit ends
                // translation is at most 0 because the far row is highest. Subtracting it anchors
                // the top points to the horizon: screen y = 360 - far height - template y. For
                // example, a gate at row 10 (height 200) with the far row at 212 puts point 12 at
                // 360 - 212 - 66 = 82.
                int translation = roadPoints[row][1] - roadPoints[roadPoints.length - 1][1];
                // gateSpread is row / 3, so row 18 gives 6. It is subtracted from the X of points
                // 1, 3, 5, 7, 8, 10 and 11, and drawFinishGate adds twice it to the gate width.
                gateSpread = (byte) (row / 3);

                // The template is copied afresh on each update so the shifts below do not
                // accumulate.
                for (int i = 0; i < structureTemplate.length; i++) {
                    for (int v = 0; v < 2; v++) {
                        structurePoints[i][v] = structureTemplate[i][v];
                    }
                }

                structurePoints[0][1] = (short) (structureTemplate[0][1] - translation);
                structurePoints[1][1] = (short) (structureTemplate[1][1] - translation);
                structurePoints[2][1] = (short) (structureTemplate[2][1] - translation);
                structurePoints[3][1] = (short) (structureTemplate[3][1] - translation);
                structurePoints[12][1] = (short) (structureTemplate[12][1] - translation);
                structurePoints[13][1] = (short) (structureTemplate[13][1] - translation);
                // Point 14 also drops by the row number, so the lower band grows as the gate comes
                // nearer.
                structurePoints[14][1] = (short) (structureTemplate[14][1] - translation + row);
                structurePoints[15][1] = (short) (structureTemplate[15][1] - translation);

                // The X shifts move the named points by gateSpread, and drawFinishGate widens the
                // gate by twice that.
                structurePoints[1][0] = (short) (structureTemplate[1][0] - gateSpread);
                structurePoints[3][0] = (short) (structureTemplate[3][0] - gateSpread);
                structurePoints[5][0] = (short) (structureTemplate[5][0] - gateSpread);
                structurePoints[7][0] = (short) (structureTemplate[7][0] - gateSpread);
                structurePoints[8][0] = (short) (structureTemplate[8][0] - gateSpread);
                structurePoints[10][0] = (short) (structureTemplate[10][0] - gateSpread);
                structurePoints[11][0] = (short) (structureTemplate[11][0] - gateSpread);
            }
        }

        // Horizon scroll: 720 px per full turn
        switch (theme) {
            // Horizon scroll is 720 * (360 - currentAngle) / 360 - car.lane, which is 2 px per
            // degree. For example, angle 90 with lane 0 gives 540.
            case 1:
                horizonOffset = (short) (720 * (360 - currentAngle) / 360 - car.lane);
                break;
            default:
                horizonOffset = (short) (720 * (360 - currentAngle) / 360 - car.lane);
                break;
        }

        // Each update lowers both countdowns by 3. When one drops below 40 it restarts at 70 and
        // rerolls its partner value in 20..340.
        if (theme == 0) {
            animTimers[2] -= 3;
            if (animTimers[2] < 40) {
                animTimers[2] = 70;
                animTimers[0] = BaseCanvas.randomInt(20, 340);
            }
            animTimers[3] -= 3;
            if (animTimers[3] < 40) {
                animTimers[3] = 70;
                animTimers[1] = BaseCanvas.randomInt(20, 340);
            }
        }
        // animTimers[0..1]: direction (0 = increasing), animTimers[2..3]: offset
        if (theme == 4) {
            // Offset 2 moves by 10 per update and turns round above 500 or at 0 or below, so it
            // stays within 0..510.
            if (animTimers[0] == 0) {
                animTimers[2] += 10;
                if (animTimers[2] > 500) {
                    animTimers[0] = 1;
                }
            } else {
                animTimers[2] -= 10;
                if (animTimers[2] <= 0) {
                    animTimers[0] = 0;
                }
            }
            // Offset 3 turns round above 500 or below 300, so it stays within 290..510.
            if (animTimers[1] == 0) {
                animTimers[3] += 10;
                if (animTimers[3] > 500) {
                    animTimers[1] = 1;
                }
            } else {
                animTimers[3] -= 10;
                if (animTimers[3] < 300) {
                    animTimers[1] = 0;
                }
            }
        }

        // bring both angles into the same turn before smoothing
        if (currentAngle - targetAngle > 180) {
            // If the gap exceeds half a turn, currentAngle moves by 360 so smoothing takes the
            // short way. For example, 358 against target 2 becomes -2.
            currentAngle -= 360;
        }
        if (currentAngle - targetAngle < -180) {
            currentAngle += 360;
        }

        // move towards the target by at most 3 degrees per update
        if (currentAngle > targetAngle) {
            // Each update closes at most 3 degrees of the gap. Turning from 10 to 30 takes 7
            // updates.
            currentAngle -= (currentAngle - targetAngle) > 3 ? 3 : (currentAngle - targetAngle);
        } else if (currentAngle < targetAngle) {
            currentAngle += (targetAngle - currentAngle) > 3 ? 3 : (targetAngle - currentAngle);
        }

        // blink minimap marker
        blinkState = !blinkState;
    }

    /**
     * Distributes 10 milestones evenly along the circuit.
     */
    public final void computeMilestones() {
        // The step is kept in hundredths to limit rounding. With 1000 samples it is 8333, giving
        // milestones at 83, 166, 249, and so on up to 833, so the last two twelfths of the lap
        // have none.
        int step = (trackPoints.length * 100) / 12;
        for (int i = 1; i < 11; i++) {
            // Rewriting all ten slots also restores milestones that were passed and cleared.
            milestones[i - 1] = (short) (i * step / 100);
        }
    }

    /**
     * When effects are off, all three arrays stay null, and drawEffects, tryHitEffect and
     * updateEffects return at once.
     */
    public final void initEffects(boolean enabled) {
        effectPositions = null;
        effectStates = null;
        effectLanes = null;

        if (!enabled) {
            return;
        }

        // Fixed at 100 effects, so positions, states and lanes share indices.
        effectPositions = new short[100];
        effectStates = new byte[100];
        effectLanes = new byte[100];

        for (int i = 0; i < 100; i++) {
            effectStates[i] = 0;
        }

        // Split 100 effects into groups of random size
        int groupCount = 0;
        // Forty slots for group sizes.
        byte[] groupSizes = new byte[40];
        int accumulated = 0;
        // Random sizes are added until the total reaches 96.
        while (accumulated < 96) {
            int size = BaseCanvas.randomInt(3, 6);
            accumulated += size;
            groupSizes[groupCount] = (byte) size;
            groupCount++;
        }
        // A final group makes up any shortfall to 100. For example, a total of 97 adds a group of
        // 3.
        if (accumulated < 100) {
            groupSizes[groupCount] = (byte) (100 - accumulated);
            groupCount++;
        }

        // Place each group at an even interval, all in one random lane
        int spacing = trackPoints.length * 100 / (groupCount + 1);
        // groupIndex starts equal to groupCount and falls with group, so group k reads size
        // groupSizes[k - 1].
        int groupIndex = groupCount;
        int i = 0;
        // groupIndex stays equal to group, so group k has size groupSizes[k - 1] and starts at k *
        // spacing / 100, spacing being in hundredths. Items in a group are 2 samples apart
        // and share one lane from roll % 3. Example: 1000 samples and 25 groups give spacing 3846,
        // so group 25 starts at 961.
        for (int group = groupIndex; group > 0; group--) {
            // One roll per group, so the whole group shares a lane.
            int roll = BaseCanvas.randomInt(0, 100);
            for (int item = 0; item < groupSizes[groupIndex - 1]; item++) {
                effectPositions[i] = (short) (group * spacing / 100 + (item << 1));
                effectLanes[i] = (byte) (roll % 3);
                i++;
            }
            groupIndex--;
        }
    }

    /**
     * Resets every state to frame 0, including consumed (-1) and just-hit (6) effects, so all
     * effects appear again.
     */
    public final void clearEffects() {
        if (effectStates != null) {
            for (int i = 0; i < effectStates.length; i++) {
                effectStates[i] = 0;
            }
        }
    }

    /**
     * Draws the gantry image on the given row when a milestone sits at that
     * track position.
     */
    public final void drawMilestoneImages(Graphics g, int x, int y, int position, int row, Image[] images) {
        // Every milestone that has not been passed and matches the position is drawn on the given
        // row.
        for (int mi = 0; mi < milestones.length; mi++) {
            if (milestones[mi] != -1 && milestones[mi] == position) {
                // The image array is read in reverse of the size level that
                // BaseCanvas.getFrameIndex gives for the row.
                int index = 3 - BaseCanvas.getFrameIndex(row);
                // The image is centred on the road centre and its bottom sits on the row line.
                BaseCanvas.drawImage(g, images[index], 180 + roadPoints[row][0] - car.getLane() - (images[index].getWidth() >> 1), 360 - roadPoints[row][1] - images[index].getHeight());
            }
        }
    }

    /**
     * Draws the effects placed at the given track position on the given row,
     * using the current animation frame of each.
     */
    public final void drawEffects(Graphics g, int x, int y, int lap, int position, int row, Image imgEffects) {
        // Nothing is drawn when initEffects ran with effects off.
        if (effectPositions == null) {
            return;
        }

        // Width of this row, used to place the side lanes.
        int currentWidth = getSegmentWidth(row);

        for (int i = 0; i < effectPositions.length; i++) {
            // Effects are drawn only on laps 1..raceLaps, the same window tryHitEffect uses, so
            // only visible effects can be hit. Consumed (-1) and just-hit (6) effects are not
            // drawn; the latter are excluded by the < 5 test below.
            if (effectStates[i] == -1 || effectPositions[i] != position || lap == 0 || lap > RoadRenderer.raceLaps) {
                continue; // consumed effect or different segment
            }

            // Lateral offset depending on the lane
            int moveX = 0;
            // Lanes 0 and 2 sit a quarter of the row width left and right of the centre, and lane
            // 1 at the centre.
            if (effectLanes[i] == 2) {
                moveX = currentWidth >> 2;
            } else if (effectLanes[i] == 0) {
                moveX = -currentWidth >> 2;
            }

            // Picks the size set for the row. Each set holds five frames.
            int p = BaseCanvas.getFrameIndex(row);
            // Only looping frames 0..4 are drawn. Just-hit effects (6) are skipped.
            if (effectStates[i] < 5) {
                // GameData.effectFrames holds 5 animation frames for each frame index p.
                int frame = p * 5 + effectStates[i];
                // The frame is centred on the lane and its bottom is on the row line.
                BaseCanvas.drawRegion(g, imgEffects, GameData.effectFrames[frame][0], GameData.effectFrames[frame][1], GameData.effectFrames[frame][2], GameData.effectFrames[frame][3], moveX + 180 + roadPoints[row][0] - car.getLane() - (GameData.effectFrames[frame][2] >> 1), 360 - roadPoints[row][1] - GameData.effectFrames[frame][3]);
            }
        }
    }

    /**
     * Returns {@code true} if the car collides with an effect at the given position.
     *
     * @param position current track position
     * @param lane     car's lateral position
     * @param carWidth car's width
     */
    public final boolean tryHitEffect(int lap, int position, int lane, int carWidth) {
        // Returns false when effects are off.
        if (effectPositions == null) {
            return false;
        }

        for (int i = 0; i < effectPositions.length; i++) {
            // Skips consumed effects, effects hit this update and effects at other positions.
            if (effectStates[i] > 5 || effectStates[i] == -1 || effectPositions[i] != position) {
                continue;
            }
            // The lap window matches drawEffects, so only effects that can be drawn can be hit.
            if (lap == 0 || lap > RoadRenderer.raceLaps) {
                continue;
            }
            // Only the first matching effect is taken. Its state becomes 6, and updateEffects
            // turns that into -1 on the next call.
            if (effectLanes[i] == 0) { // left
                // Lane centres lie at ±maxScale / 4 = ±87 from lane. A hit needs the distance to
                // the centre to be at most half the combined widths; a 60-wide car against
                // effectWidth 40 allows 50.
                if (BaseCanvas.absValue(lane + (maxScale >> 2)) <= (carWidth + effectWidth) >> 1) {
                    // Marks the left-lane effect as hit.
                    effectStates[i] = 6;
                    return true;
                }
            } else if (effectLanes[i] == 1) { // center
                // The centre lane is at offset 0.
                if (BaseCanvas.absValue(lane) <= (carWidth + effectWidth) >> 1) {
                    effectStates[i] = 6;
                    return true;
                }
            } else { // right
                // The right lane centre is at +87.
                if (BaseCanvas.absValue(lane - (maxScale >> 2)) <= (carWidth + effectWidth) >> 1) {
                    effectStates[i] = 6;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the car passes through a milestone gantry.
     *
     * @param position current track position
     * @param lane     car's lateral position
     * @param carWidth car's width
     * @return {@code true} if the gantry is passed
     */
    public final boolean tryPassMilestone(int position, int lane, int carWidth) {
        // Clears at most one gantry per call, so each counts once until computeMilestones runs
        // again.
        for (int i = 0; i < milestones.length; i++) {
            // The gantry spans the road centre. A 60-wide car passes when |lane| <= (60 + 40) / 2
            // = 50.
            if (milestones[i] != -1 && milestones[i] == position && BaseCanvas.absValue(lane) <= (carWidth + milestoneWidth) >> 1) {
                milestones[i] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a lane marker at the given position is within reach of
     * the lateral offset.
     *
     * @return {@code true} if there is a marker
     */
    public final boolean isNearObstacle(int position, int laneOffset, int hitSpace) {
        int laneSpacing;
        // 350 >> 2 = 87 is the distance from the centre to a side lane.
        laneSpacing = maxScale >> 2;
        for (int i = 0; i < laneMarkers.length; i++) {
            for (int v = 0; v < laneMarkers[i].length; v++) {
                // Every lane slot of every marker group is checked. Empty slots hold -1.
                if (laneMarkers[i][v] != -1 && position == laneMarkers[i][v]) {
                    if (v == 0) { // left lane
                        // For example, laneOffset -80 with hitSpace 10 gives |-80 + 87| = 7, which
                        // is in range of the left marker.
                        if (BaseCanvas.absValue(laneOffset + laneSpacing) <= hitSpace) {
                            return true;
                        }
                    } else if (v == 1) { // center lane
                        if (BaseCanvas.absValue(laneOffset) <= hitSpace) {
                            return true;
                        }
                    } else { // right lane
                        if (BaseCanvas.absValue(laneOffset - laneSpacing) <= hitSpace) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Thirty slots make ten rows of three across the road. When pickups are off the array is null
     * and the other pickup methods return early.
     */
    public final void initPickups(boolean enabled) {
        if (enabled) {
            // Spacing is one eleventh of the lap. With 1100 samples, rows sit at 100, 200, and so
            // on up to 1000.
            int spacing = trackPoints.length / 11;
            pickups = new short[30][3];
            pickupStates = new short[30];
            for (int j = 0; j < 10; j++) {
                pickups[j * 3][0] = (short) ((j + 1) * spacing);
                pickups[j * 3 + 1][0] = (short) ((j + 1) * spacing);
                pickups[j * 3 + 2][0] = (short) ((j + 1) * spacing);
                pickups[j * 3][1] = 0;
                // Lateral offsets are 0, -87 and +87, which match the lane centres used by markers
                // and effects.
                pickups[j * 3 + 1][1] = (short) (-maxScale / 4);
                pickups[j * 3 + 2][1] = (short) (maxScale / 4);
                // Every pickup starts with a full timer, so all are available at once.
                pickups[j * 3][2] = maxCharge;
                pickups[j * 3 + 1][2] = maxCharge;
                pickups[j * 3 + 2][2] = maxCharge;
            }
            return;
        }
        pickups = null;
    }

    public final void drawPickups(Graphics g, int x, int y, int position, int row, Image img) {
        if (pickups == null) {
            return;
        }
        // Row width, used to place the side pickups.
        int rowWidth = getSegmentWidth(row);

        for (int i = 0; i < pickups.length; i++) {
            // Only pickups that are available (timer at maxCharge) and lie at this track position
            // are drawn.
            if ((pickups[i][2] != maxCharge) || (pickups[i][0] != position)) {
                continue;
            }

            int offsetX = 0;
            // Side pickups are drawn at a quarter of the row width, chosen by the sign of their
            // stored offset, so their spacing follows the perspective.
            if (pickups[i][1] > 0) { // right
                offsetX = rowWidth >> 2;
            } else if (pickups[i][1] < 0) { // left
                offsetX = -rowWidth >> 2;
            }

            if (position == pickups[i][0]) {
                // Pickups are centred on their position horizontally and vertically.
                int centerX = 180 + roadPoints[row][0] + offsetX - car.getLane();
                int baseY = 360 - roadPoints[row][1];
                // Idle pickups index GameData.pickupFrames by the size level that getFrameIndex
                // gives for the row.
                int p = BaseCanvas.getFrameIndex(row);
                short state = pickupStates[i];
                // State 0 is idle. A collected pickup keeps its full timer during states 1..5, so
                // its collect frames still show.
                if (state == 0) {
                    BaseCanvas.drawRegion(g, img, GameData.pickupFrames[p][0], GameData.pickupFrames[p][1], GameData.pickupFrames[p][2], GameData.pickupFrames[p][3], centerX - GameData.pickupFrames[p][2] / 2, baseY - GameData.pickupFrames[p][3] / 2);
                } else {
                    // Collect frames follow the idle ones: states 1..5 use entries 4..8 of
                    // GameData.pickupFrames.
                    BaseCanvas.drawRegion(g, img, GameData.pickupFrames[state + 3][0], GameData.pickupFrames[state + 3][1], GameData.pickupFrames[state + 3][2], GameData.pickupFrames[state + 3][3], centerX - GameData.pickupFrames[state + 3][2] / 2, baseY - GameData.pickupFrames[state + 3][3] / 2);
                }
            }
        }
    }

    /**
     * Returns true for at most one pickup per call.
     */
    public final boolean tryCollectPickup(int position, int lane, int carWidth, boolean itemHeld) {
        // Nothing can be collected while itemHeld is true.
        if (pickups != null && !itemHeld) {
            for (int i = 0; i < pickups.length; i++) {
                // pickupStates must be 0, so a pickup in its collect animation cannot be taken
                // twice. itemHeld true turns collection off entirely.
                if (pickups[i][2] == maxCharge && pickups[i][0] == position && pickupStates[i] == 0
                        && position == pickups[i][0]
                        && BaseCanvas.absValue(pickups[i][1] - lane) <= (pickupWidth + carWidth) >> 1) {
                    // start the collect animation
                    pickupStates[i] = 1;
                    // The other pickups in the same row stay available.
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * inc is the amount added to a spent timer on each call.
     */
    public final void updatePickups(int inc) {
        if (pickups == null) {
            return;
        }
        for (int i = 0; i < pickups.length; i++) {
            // A spent timer climbs by inc and is clamped at maxCharge. For example, inc 50 refills
            // from 0 in 100 calls.
            if (pickups[i][2] != maxCharge) { // recharging after being collected
                pickups[i][2] += inc;
                if (pickups[i][2] > maxCharge) {
                    pickups[i][2] = maxCharge;
                }
            }
            // The collect animation runs through states 1 to 5. On the call that takes it past 5,
            // the timer is set to 0, which hides the pickup until it refills.
            if (pickupStates[i] != 0) {
                pickupStates[i]++;
                if (pickupStates[i] > 5) {
                    pickups[i][2] = 0;
                    pickupStates[i] = 0;
                }
            }
        }
    }

    /**
     * Effects are advanced once per call.
     */
    public final void updateEffects() {
        if (effectPositions == null) {
            return;
        }

        for (int i = 0; i < effectPositions.length; i++) {
            // Consumed effects stay at -1 until clearEffects.
            if (effectStates[i] != -1) {
                effectStates[i]++;
                // Looping frames go 0 to 4 and back to 0 (4 + 1 = 5, and 5 % 5 = 0). A hit effect
                // at 6 becomes 7 and is then set to -1.
                if (effectStates[i] < 6) { // loop over 5 frames
                    effectStates[i] %= 5;
                } else {
                    effectStates[i] = -1; // hit effect is consumed
                }
            }
        }
    }

    /**
     * Returns the height difference of the visible segment at a track
     * position, or 0 when it is not among the near segments.
     */
    public final int getSlopeAt(int position) {
        // Returns the height step from the matching row to the next farther one. With pitch 0, row
        // 0 gives 48 and row 1 gives 38.
        for (int i = 0; i < roadPoints.length; i++) {
            // Rows 18 and 19 are excluded, so only the 18 nearest rows can match.
            if (i > roadPoints.length - 3) {
                return 0;
            } else if (wrapIndex(i + trackPosition) == position) {
                return -(roadPoints[i][1] - roadPoints[i + 1][1]);
            }
        }
        return 0;
    }

    /**
     * Theme 2 places groups of block towers with trees on the opposite side. Towers sit at 110/350
     * of the row width beyond the road edge and trees at 100/350.
     */
    private void drawRoadsideTrees(int x, int y, int row, Graphics g) {
        int rowWidth = getSegmentWidth(row);
        int[] sideOffset = new int[2];
        sideOffset[0] = getSegmentWidth(row) * 110 / maxScale;
        sideOffset[1] = getSegmentWidth(row) * 100 / maxScale;
        if ((row + trackPosition) % 20 == 0) {
            // Each group stacks two or three towers a few pixels apart. Their size grows by 2 px
            // per row of nearness.
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], 25 + ((roadPoints.length - row) << 1), 22 + ((roadPoints.length - row) << 1), true);
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0] - 4, y - roadPoints[row][1], 8 + ((roadPoints.length - row) << 1), 4 + ((roadPoints.length - row) << 1), true);
            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
        } else if ((row + trackPosition) % 20 == 1) {
            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
        } else if ((row + trackPosition) % 20 == 5) {
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], 18 + ((roadPoints.length - row) << 1), 23 + ((roadPoints.length - row) << 1), true);
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0] - 8, y - roadPoints[row][1], 12 + ((roadPoints.length - row) << 1), 10 + ((roadPoints.length - row) << 1), true);
            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
        } else if ((row + trackPosition) % 20 == 10) {
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0], y - roadPoints[row][1], 22 + ((roadPoints.length - row) << 1), 26 + ((roadPoints.length - row) << 1), true);
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0] + 4, y - roadPoints[row][1], 12 + ((roadPoints.length - row) << 1), 15 + ((roadPoints.length - row) << 1), true);
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[0] - 4, y - roadPoints[row][1], 8 + ((roadPoints.length - row) << 1), 8 + ((roadPoints.length - row) << 1), true);
            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
        } else if ((row + trackPosition) % 20 == 13) {
            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
        } else if ((row + trackPosition) % 20 == 17) {
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], 22 + ((roadPoints.length - row) << 1), 26 + ((roadPoints.length - row) << 1), true);
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0] + 4, y - roadPoints[row][1], 12 + ((roadPoints.length - row) << 1), 15 + ((roadPoints.length - row) << 1), true);
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0] - 4, y - roadPoints[row][1], 8 + ((roadPoints.length - row) << 1), 8 + ((roadPoints.length - row) << 1), true);
            drawTreeTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
            drawTreeTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], roadPoints.length - row);
        }
    }

    /**
     * Theme 3 draws clusters of pine trees at 100/350 of the row width beyond the road edge, plus
     * a scenery sprite pair at 300/350.
     */
    private void drawRoadsidePines(int x, int y, int row, Graphics g) {
        int rowWidth = getSegmentWidth(row);
        int nearOffset = getSegmentWidth(row) * 100 / maxScale;
        int farOffset = getSegmentWidth(row) * 300 / maxScale;
        // Size level for the scenery sprite on this row.
        int p = BaseCanvas.getFrameIndex(row);
        if ((row + trackPosition) % 20 == 0) {
            drawPineTree(g, x + (rowWidth >> 1) - car.getLane() + nearOffset, y - roadPoints[row][1], 10 + (roadPoints.length - row) / 2, 40 + 2 * (roadPoints.length - row));
            drawPineTree(g, x + (rowWidth >> 1) - car.getLane() + nearOffset - 4, y - roadPoints[row][1], 25 + (roadPoints.length - row) / 2, 30 + 2 * (roadPoints.length - row));
            drawPineTree(g, x + (rowWidth >> 1) - car.getLane() + nearOffset + 3, y - roadPoints[row][1], 15 + (roadPoints.length - row) / 2, 20 + 2 * (roadPoints.length - row));
        }
        if ((row + trackPosition) % 20 == 1) {
            drawPineTree(g, x - (rowWidth >> 1) - car.getLane() - nearOffset, y - roadPoints[row][1], 10 + (roadPoints.length - row) / 2, 40 + 2 * (roadPoints.length - row));
            drawPineTree(g, x - (rowWidth >> 1) - car.getLane() - nearOffset - 3, y - roadPoints[row][1], 25 + (roadPoints.length - row) / 2, 20 + 2 * (roadPoints.length - row));
        }
        if ((row + trackPosition) % 20 == 5) {
            // The sprite is drawn twice back to back, once with transform 2 ending at the anchor
            // and once plain starting there, which gives a symmetric pair.
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[1][p][0], GameData.sceneryFrames[1][p][1], GameData.sceneryFrames[1][p][2], GameData.sceneryFrames[1][p][3], x - (rowWidth >> 1) - car.getLane() - GameData.sceneryFrames[1][p][2] - farOffset, y - roadPoints[row][1] - GameData.sceneryFrames[1][p][3], 2);
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[1][p][0], GameData.sceneryFrames[1][p][1], GameData.sceneryFrames[1][p][2], GameData.sceneryFrames[1][p][3], x - (rowWidth >> 1) - car.getLane() - farOffset, y - roadPoints[row][1] - GameData.sceneryFrames[1][p][3]);

            drawPineTree(g, x + (rowWidth >> 1) - car.getLane() + nearOffset, y - roadPoints[row][1], 10 + (roadPoints.length - row) / 2, 30 + 2 * (roadPoints.length - row));
            drawPineTree(g, x + (rowWidth >> 1) - car.getLane() + nearOffset - 3, y - roadPoints[row][1], 25 + (roadPoints.length - row) / 2, 20 + 2 * (roadPoints.length - row));
        }
        if ((row + trackPosition) % 20 == 10) {
            drawPineTree(g, x + (rowWidth >> 1) - car.getLane() + nearOffset, y - roadPoints[row][1], 10 + (roadPoints.length - row) / 2, 40 + 2 * (roadPoints.length - row));
            drawPineTree(g, x + (rowWidth >> 1) - car.getLane() + nearOffset - 4, y - roadPoints[row][1], 25 + (roadPoints.length - row) / 2, 30 + 2 * (roadPoints.length - row));
            drawPineTree(g, x + (rowWidth >> 1) - car.getLane() + nearOffset + 3, y - roadPoints[row][1], 15 + (roadPoints.length - row) / 2, 20 + 2 * (roadPoints.length - row));

            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[1][p][0], GameData.sceneryFrames[1][p][1], GameData.sceneryFrames[1][p][2], GameData.sceneryFrames[1][p][3], x + (rowWidth >> 1) - car.getLane() - GameData.sceneryFrames[1][p][2] + farOffset, y - roadPoints[row][1] - GameData.sceneryFrames[1][p][3], 2);
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[1][p][0], GameData.sceneryFrames[1][p][1], GameData.sceneryFrames[1][p][2], GameData.sceneryFrames[1][p][3], x + (rowWidth >> 1) - car.getLane() + farOffset, y - roadPoints[row][1] - GameData.sceneryFrames[1][p][3]);
        }
    }

    /**
     * Theme 4 draws bushes and block towers on the 20-sample cycle, and two moving sprites on a
     * 55-sample cycle.
     */
    private void drawRoadsideSigns(int x, int y, int row, Graphics g) {
        int rowWidth = getSegmentWidth(row);
        int[] sideOffset = new int[5];
        int p = BaseCanvas.getFrameIndex(row);
        sideOffset[0] = getSegmentWidth(row) * 300 / maxScale;
        sideOffset[1] = getSegmentWidth(row) * 100 / maxScale;
        sideOffset[2] = getSegmentWidth(row) * 200 / maxScale;
        // These offsets follow the bouncing animTimers values. For example, 400 gives 400 at the
        // nearest row and 55 * 400 / 350 = 62 at the far row.
        sideOffset[3] = getSegmentWidth(row) * animTimers[2] / maxScale;
        sideOffset[4] = getSegmentWidth(row) * animTimers[3] / maxScale;
        if ((row + trackPosition) % 20 == 0) {
            drawBushTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], 20 + (roadPoints.length - row), 23 + ((roadPoints.length - row) << 1), false);
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1] - 8, y - roadPoints[row][1], 12 + (roadPoints.length - row), 10 + ((roadPoints.length - row) << 1), false);
        } else if ((row + trackPosition) % 20 == 1) {
            drawBushTemplate(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[2], y - roadPoints[row][1], roadPoints.length - row);
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1], y - roadPoints[row][1], 15 + (roadPoints.length - row), 18 + ((roadPoints.length - row) << 1), false);
            drawBlockTower(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[1] - 8, y - roadPoints[row][1], 12 + (roadPoints.length - row), 10 + ((roadPoints.length - row) << 1), false);
        } else if ((row + trackPosition) % 20 == 5) {
            drawBushTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], 15 + (roadPoints.length - row), 18 + ((roadPoints.length - row) << 1), false);
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1] - 8, y - roadPoints[row][1], 12 + (roadPoints.length - row), 10 + ((roadPoints.length - row) << 1), false);
        } else if ((row + trackPosition) % 20 == 10) {
            drawBushTemplate(g, x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1], roadPoints.length - row);
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1], y - roadPoints[row][1], 15 + ((roadPoints.length - row) << 1), 18 + ((roadPoints.length - row) << 1), false);
            drawBlockTower(g, x - (rowWidth >> 1) - car.getLane() - sideOffset[1] - 8, y - roadPoints[row][1], 12 + ((roadPoints.length - row) << 1), 10 + ((roadPoints.length - row) << 1), false);
        }

        // Animated sprites, their offsets follow animTimers
        if ((row + trackPosition) % 55 == 0) {
            // The sprite uses transform 2 while offset 2 is falling (flag 1), so it faces its
            // direction of travel.
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[2][p][0], GameData.sceneryFrames[2][p][1], GameData.sceneryFrames[2][p][2], GameData.sceneryFrames[2][p][3], x + (rowWidth >> 1) - car.getLane() + sideOffset[3] - (GameData.sceneryFrames[2][p][2] >> 1), y - roadPoints[row][1] - GameData.sceneryFrames[2][p][3], animTimers[0] == 0 ? 0 : 2);
            return;
        }
        if ((row + trackPosition) % 55 == 23) {
            // The left sprite uses the opposite flag test, so it uses transform 2 while offset 3
            // is rising (flag 0).
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[2][p][0], GameData.sceneryFrames[2][p][1], GameData.sceneryFrames[2][p][2], GameData.sceneryFrames[2][p][3], x - (rowWidth >> 1) - car.getLane() - sideOffset[4] - (GameData.sceneryFrames[2][p][2] >> 1), y - roadPoints[row][1] - GameData.sceneryFrames[2][p][3], animTimers[1] == 1 ? 0 : 2);
        }
    }

    /**
     * Theme 5 places one flag sprite per slot: on the left at cycle positions 1, 5 and 15, and on
     * the right at 10 with transform 2.
     */
    private void drawRoadsideFlags(int x, int y, int row, Graphics g) {
        int rowWidth = getSegmentWidth(row);
        int[] sideOffset = new int[2];
        int p = BaseCanvas.getFrameIndex(row);
        // Flags stand 100/350 of the row width beyond the road edge.
        sideOffset[0] = getSegmentWidth(row) * 100 / maxScale;
        sideOffset[1] = getSegmentWidth(row) * 50 / maxScale;
        if ((row + trackPosition) % 20 == 1) {
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[3][p][0], GameData.sceneryFrames[3][p][1], GameData.sceneryFrames[3][p][2], GameData.sceneryFrames[3][p][3], x - (rowWidth >> 1) - car.getLane() - sideOffset[0] - GameData.sceneryFrames[3][p][2], y - roadPoints[row][1] - GameData.sceneryFrames[3][p][3]);
        }
        if ((row + trackPosition) % 20 == 5) {
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[3][p][0], GameData.sceneryFrames[3][p][1], GameData.sceneryFrames[3][p][2], GameData.sceneryFrames[3][p][3], x - (rowWidth >> 1) - car.getLane() - sideOffset[0] - GameData.sceneryFrames[3][p][2], y - roadPoints[row][1] - GameData.sceneryFrames[3][p][3]);
        }

        if ((row + trackPosition) % 20 == 15) {
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[3][p][0], GameData.sceneryFrames[3][p][1], GameData.sceneryFrames[3][p][2], GameData.sceneryFrames[3][p][3], x - (rowWidth >> 1) - car.getLane() - sideOffset[0] - GameData.sceneryFrames[3][p][2], y - roadPoints[row][1] - GameData.sceneryFrames[3][p][3]);
        }

        if ((row + trackPosition) % 20 == 10) {
            BaseCanvas.drawRegion(g, spriteSheet, GameData.sceneryFrames[3][p][0], GameData.sceneryFrames[3][p][1], GameData.sceneryFrames[3][p][2], GameData.sceneryFrames[3][p][3], x + (rowWidth >> 1) - car.getLane() + sideOffset[0], y - roadPoints[row][1] - GameData.sceneryFrames[3][p][3], 2);
        }
    }

    // Stack of floors with windows, topped by a roof
    private static void drawBuilding(Graphics g, int x, int y, int floors, int width, int height) {
        // The front face spans x - width to x, and the side faces reach to x + width / 2, leaning
        // up by height / 2.
        int left = x - width;
        int topY = y;

        // Floors are stacked from the ground up. Each adds a ledge of height / 4 and a body of
        // height, and topY moves up by both.
        for (int floor = 0; floor < floors; floor++) {
            int ledgeY = topY - (height >> 2);
            g.setColor(13271698);
            g.fillRect(left, ledgeY, width, height >> 2);
            // The ledge side is a parallelogram drawn as two triangles.
            BaseCanvas.fillTriangle(g, left + width, ledgeY, left + width * 3 / 2, ledgeY - (height >> 1), left + width, ledgeY + (height >> 2), 10189684);
            BaseCanvas.fillTriangle(g, left + width, ledgeY + (height >> 2), left + width * 3 / 2, ledgeY - (height >> 1), left + width * 3 / 2,
                    ledgeY - (height >> 1) + (height >> 2), 10189684);

            topY = ledgeY - height;
            g.setColor(10154993);
            g.fillRect(left, topY, width, height);
            // Side face of the floor body, using the same oblique projection as the ledge.
            BaseCanvas.fillTriangle(g, left + width, topY, left + width * 3 / 2, topY - (height >> 1), left + width, topY + height, 7913148);
            BaseCanvas.fillTriangle(g, left + width, topY + height, left + width * 3 / 2, topY - (height >> 1), left + width * 3 / 2,
                    topY - (height >> 1) + height, 7913148);
            // A panel on the side face, from a quarter to three quarters of the floor height.
            BaseCanvas.fillTriangle(g, left + width * 7 / 6, topY + (height >> 2), left + width * 17 / 12, topY, left + width * 7 / 6, topY + height * 3 / 4,
                    15897637);
            BaseCanvas.fillTriangle(g, left + width * 17 / 12, topY, left + width * 7 / 6, topY + height * 3 / 4, left + width * 17 / 12, topY + (height >> 1),
                    15897637);

            // windows
            g.setColor(16639854);
            // Two front windows, each a third of the width and height, starting a third of the way
            // down the floor.
            g.fillRect(left + width / 10, topY + height / 3, width / 3, height / 3);
            g.fillRect(left + width / 5 + width / 3, topY + height / 3, width / 3, height / 3);
        }

        // A last ledge caps the top floor before the roof.
        int ledgeY = topY - (height >> 2);
        g.setColor(13271698);
        g.fillRect(left, ledgeY, width, height >> 2);
        BaseCanvas.fillTriangle(g, left + width, ledgeY, left + width * 3 / 2, ledgeY - (height >> 1), left + width, ledgeY + (height >> 2), 10189684);
        BaseCanvas.fillTriangle(g, left + width, ledgeY + (height >> 2), left + width * 3 / 2, ledgeY - (height >> 1), left + width * 3 / 2,
                ledgeY - (height >> 1) + (height >> 2), 10189684);

        // roof
        BaseCanvas.fillTriangle(g, left + (width << 1) / 3, ledgeY - (height << 1) / 3, left, ledgeY, left + width, ledgeY, 4951993);
        // The roof's side slopes run back to the same oblique depth as the walls.
        BaseCanvas.fillTriangle(g, left + (width << 1) / 3, ledgeY - (height << 1) / 3, left + width, ledgeY, left + width * 5 / 4, ledgeY - (height << 1) / 3 - (height >> 2), 3367809);
        BaseCanvas.fillTriangle(g, left + width, ledgeY, left + width * 5 / 4, ledgeY - (height << 1) / 3 - (height >> 2), left + width * 3 / 2,
                ledgeY - (height >> 1), 3367809);
    }

    /**
     * Draws a grey ellipse at the base, a post 2 * width / 5 wide, a crossbar at three quarters of
     * the height, and two white rounded panels at the top corners.
     */
    private static void drawRoundTree(Graphics g, int x, int y, int width, int height) {
        int left = x - width / 5;
        // The post rises to height * 3 / 4 + height / 15 above the base.
        int top = y - height * 3 / 4 - height / 15;

        g.setColor(6513245);
        // The ellipse is centred on x and is half as tall as it is wide.
        g.fillRoundRect(x - (width >> 1), y - (width >> 2), width, width >> 1, width, width >> 1);
        // main post
        g.setColor(2983312);
        g.fillRect(left, top, (width / 5) << 1, height * 3 / 4 + height / 15);

        // crossbar
        g.fillRect(x - (width >> 1) + width / 8, y - height * 3 / 4, width * 3 / 4, (height / 40 > 1 ? height / 40 : 1));

        left = x - (width >> 1);
        top = y - height;
        g.setColor(0xFFFFFF);
        // Corner arcs and crossbar thickness are held at a minimum of 1 px for small sizes.
        g.fillRoundRect(left, top, width >> 2, height >> 2, (width >> 3 > 1 ? width >> 3 : 1), (width >> 3 > 1 ? width >> 3 : 1));
        g.fillRoundRect(x + (width >> 2), top, width >> 2, height >> 2, (width >> 3 > 1 ? width >> 3 : 1), (width >> 3 > 1 ? width >> 3 : 1));
    }

    /**
     * p is 20 - row, so the tree grows from 1/20 to 19/20 of template size as it nears.
     */
    private void drawTreeTemplate(Graphics g, int x, int y, int p) {
        int i, v;
        for (i = 0; i < treePoints.length; i++) {
            for (v = 0; v < 2; v++) {
                // Division truncates toward zero. For example, at p = 19 the top point -73 becomes
                // -69, and at p = 10 every point is halved.
                treePoints[i][v] = (byte) (treeTemplate[i][v] * p / 20);
            }
        }

        g.setColor(9408139);
        // The shadow ellipse is drawn first so the leaves and trunk cover it. At full scale it is
        // 38 by 14.
        g.fillRoundRect(x + treePoints[4][0], y - (treePoints[10][1] - treePoints[8][1]) / 2, treePoints[6][0]
                - treePoints[4][0], treePoints[10][1] - treePoints[7][1], treePoints[6][0] - treePoints[4][0], treePoints[10][1] - treePoints[7][1]);

        // draw leaves
        BaseCanvas.fillTriangle(g, x + treePoints[0][0], y + treePoints[0][1], x + treePoints[1][0],
                y + treePoints[1][1], x + treePoints[2][0], y + treePoints[2][1], 4123282);
        BaseCanvas.fillTriangle(g, x + treePoints[0][0], y + treePoints[0][1], x + treePoints[2][0],
                y + treePoints[2][1], x + treePoints[3][0], y + treePoints[3][1], 3853441);
        BaseCanvas.fillTriangle(g, x + treePoints[1][0], y + treePoints[1][1], x + treePoints[2][0],
                y + treePoints[2][1], x + treePoints[4][0], y + treePoints[4][1], 3853441);
        BaseCanvas.fillTriangle(g, x + treePoints[2][0], y + treePoints[2][1], x + treePoints[4][0],
                y + treePoints[4][1], x + treePoints[5][0], y + treePoints[5][1], 3853441);
        BaseCanvas.fillTriangle(g, x + treePoints[2][0], y + treePoints[2][1], x + treePoints[3][0],
                y + treePoints[3][1], x + treePoints[5][0], y + treePoints[5][1], 2854228);
        BaseCanvas.fillTriangle(g, x + treePoints[3][0], y + treePoints[3][1], x + treePoints[5][0],
                y + treePoints[5][1], x + treePoints[6][0], y + treePoints[6][1], 2854228);
        BaseCanvas.fillTriangle(g, x + treePoints[4][0], y + treePoints[4][1], x + treePoints[5][0],
                y + treePoints[5][1], x + treePoints[7][0], y + treePoints[7][1], 555325);
        BaseCanvas.fillTriangle(g, x + treePoints[5][0], y + treePoints[5][1], x + treePoints[7][0],
                y + treePoints[7][1], x + treePoints[8][0], y + treePoints[8][1], 555325);
        BaseCanvas.fillTriangle(g, x + treePoints[5][0], y + treePoints[5][1], x + treePoints[6][0],
                y + treePoints[6][1], x + treePoints[8][0], y + treePoints[8][1], 5004589);
        BaseCanvas.fillTriangle(g, x + treePoints[6][0], y + treePoints[6][1], x + treePoints[8][0],
                y + treePoints[8][1], x + treePoints[9][0], y + treePoints[9][1], 5004589);

        // trunk
        g.setColor(9200184);
        // The trunk rectangle spans points 7 to 8 across and reaches down to point 11, below the
        // leaf triangles.
        g.fillRect(x + treePoints[7][0], y + treePoints[7][1], treePoints[8][0] -
                treePoints[7][0], treePoints[11][1] - treePoints[7][1]);

        BaseCanvas.fillTriangle(g, x + treePoints[8][0], y + treePoints[8][1], x + treePoints[9][0],
                y + treePoints[9][1], x + treePoints[11][0], y + treePoints[11][1], 8081961);
        BaseCanvas.fillTriangle(g, x + treePoints[9][0], y + treePoints[9][1], x + treePoints[11][0],
                y + treePoints[11][1], x + treePoints[12][0], y + treePoints[12][1], 8081961);
    }

    /**
     * Nine triangles in three shades form a pointed top, a middle widest at 7/9 of the height, and
     * a base from x - width / 6 to x + width / 8.
     */
    private static void drawPineTree(Graphics g, int x, int y, int width, int height) {
        BaseCanvas.fillTriangle(g, x + (width >> 4), y - height, x - (width >> 1),
                y - height * 7 / 9, x - width / 6, y - height * 6 / 9, 15269887);
        BaseCanvas.fillTriangle(g, x + (width >> 4), y - height, x - width / 6,
                y - height * 6 / 9, x + width / 6, y - height * 6 / 9, 13627647);
        BaseCanvas.fillTriangle(g, x + (width >> 4), y - height, x + width / 6,
                y - height * 6 / 9, x + (width >> 1), y - height * 7 / 9, 9429247);
        BaseCanvas.fillTriangle(g, x - (width >> 1), y - height * 7 / 9, x - width / 6,
                y - height * 6 / 9, x - width / 3, y - height / 9, 13627647);
        BaseCanvas.fillTriangle(g, x - width / 6, y - height * 6 / 9, x - width / 3,
                y - height / 9, x - width / 6, y, 13627647);
        BaseCanvas.fillTriangle(g, x - width / 6, y - height * 6 / 9, x + width / 6,
                y - height * 6 / 9, x - width / 6, y, 9429247);
        BaseCanvas.fillTriangle(g, x + width / 6, y - height * 6 / 9, x - width / 6,
                y, x + width / 8, y, 9429247);
        BaseCanvas.fillTriangle(g, x + width / 6, y - height * 6 / 9, x + (width >> 1),
                y - height * 7 / 9, x + width / 8, y, 5292272);
        BaseCanvas.fillTriangle(g, x + (width >> 1), y - height * 7 / 9, x + width / 8,
                y, x + width / 3, y - height / 9, 5292272);
    }

    /**
     * inv only switches between two sets of three colours. The five triangles are the same in both
     * branches.
     */
    private static void drawBlockTower(Graphics g, int x, int y, int width, int height, boolean inv) {
        // Shape: peak at y - height just left of x, widest at half the width, base around x +
        // width / 8 on the ground line.
        if (inv) {
            BaseCanvas.fillTriangle(g, x - (width >> 2), y - height, x, y - height * 3 / 4, x + (width
                    >> 2), y - height * 7 / 8, 15909273);
            BaseCanvas.fillTriangle(g, x - (width >> 2), y - height, x, y - height * 3 / 4,
                    x - (width >> 1), y - (height >> 3), 12962425);
            BaseCanvas.fillTriangle(g, x, y - height * 3 / 4, x - (width >> 1), y - (height >> 3), x
                    + (width >> 3), y, 12962425);
            BaseCanvas.fillTriangle(g, x, y - height * 3 / 4, x + (width >> 2), y - height * 7 / 8,
                    x + (width >> 3), y, 11580531);
            BaseCanvas.fillTriangle(g, x + (width >> 2), y - height * 7 / 8, x + (width >> 3), y, x
                    + (width >> 1), y - (height >> 2), 11580531);
            return;
        }
        BaseCanvas.fillTriangle(g, x - (width >> 2), y - height, x, y - height * 3 / 4, x + (width
                >> 2), y - height * 7 / 8, 5910668);
        BaseCanvas.fillTriangle(g, x - (width >> 2), y - height, x, y - height * 3 / 4,
                x - (width >> 1), y - (height >> 3), 3481150);
        BaseCanvas.fillTriangle(g, x, y - height * 3 / 4, x - (width >> 1), y - (height >> 3), x
                + (width >> 3), y, 3481150);
        BaseCanvas.fillTriangle(g, x, y - height * 3 / 4, x + (width >> 2), y - height * 7 / 8,
                x + (width >> 3), y, 1512774);
        BaseCanvas.fillTriangle(g, x + (width >> 2), y - height * 7 / 8, x + (width >> 3), y, x
                + (width >> 1), y - (height >> 2), 1512774);
    }

    /**
     * Two blocks are drawn with back faces first, then top faces, then front faces, so each layer
     * covers the one before.
     */
    private void drawBushTemplate(Graphics g, int x, int y, int p) {
        int i, v;
        for (i = 0; i < bushTemplate.length; i++) {
            for (v = 0; v < 2; v++) {
                // Same scaling as the tree template. At p = 19 the point -59 becomes -56.
                bushPoints[i][v] = (byte) (bushTemplate[i][v] * p / 20);
            }
        }

        g.setColor(1777466);
        // Subtraction binds tighter than >>, so the shadow height is (point 2 y - point 0 y) / 4,
        // which is 14 at full scale. The width is twice -point 4 x, which is 48.
        g.fillRoundRect(x + bushPoints[4][0], y - (bushPoints[2][1] - bushPoints[0][1] >> 2), -bushPoints[4][0] << 1, bushPoints[2][1] - bushPoints[0][1] >> 2, -bushPoints[4][0] << 1, bushPoints[2][1] - bushPoints[0][1] >> 2);

        // depth = p / 5. Back faces, shifted right and up by depth, are drawn first;
        // the top faces joining front to back come next, and the front faces cover both.
        int depth = p * 4 / 20;
        // back faces
        g.setColor(3481150);
        // Back faces repeat the front outline shifted right and up by depth.
        BaseCanvas.fillTriangle(g, x + bushPoints[0][0] + depth, y + bushPoints[0][1] - depth, x + bushPoints[1][0] + depth,
                y + bushPoints[1][1] - depth, x + bushPoints[2][0] + depth, y + bushPoints[2][1] - depth, 3481150);
        BaseCanvas.fillTriangle(g, x + bushPoints[1][0] + depth, y + bushPoints[1][1] - depth, x + bushPoints[2][0] + depth,
                y + bushPoints[2][1] - depth, x + bushPoints[3][0] + depth, y + bushPoints[3][1] - depth, 3481150);
        BaseCanvas.fillTriangle(g, x + bushPoints[4][0] + depth, y + bushPoints[4][1] - depth, x + bushPoints[5][0] + depth,
                y + bushPoints[5][1] - depth, x + bushPoints[6][0] + depth, y + bushPoints[6][1] - depth, 3481150);
        BaseCanvas.fillTriangle(g, x + bushPoints[5][0] + depth, y + bushPoints[5][1] - depth, x + bushPoints[6][0] + depth,
                y + bushPoints[6][1] - depth, x + bushPoints[7][0] + depth, y + bushPoints[7][1] - depth, 3481150);

        // top faces
        g.setColor(5910668);
        // Top faces join each front top edge to its shifted copy.
        BaseCanvas.fillTriangle(g, x + bushPoints[0][0], y + bushPoints[0][1], x + bushPoints[1][0],
                y + bushPoints[1][1], x + bushPoints[0][0] + depth, y + bushPoints[0][1] - depth, 5910668);
        BaseCanvas.fillTriangle(g, x + bushPoints[1][0], y + bushPoints[1][1], x + bushPoints[0][0] + depth,
                y + bushPoints[0][1] - depth, x + bushPoints[1][0] + depth, y + bushPoints[1][1] - depth, 5910668);
        BaseCanvas.fillTriangle(g, x + bushPoints[4][0], y + bushPoints[4][1], x + bushPoints[5][0],
                y + bushPoints[5][1], x + bushPoints[4][0] + depth, y + bushPoints[4][1] - depth, 5910668);
        BaseCanvas.fillTriangle(g, x + bushPoints[5][0], y + bushPoints[5][1], x + bushPoints[4][0] + depth,
                y + bushPoints[4][1] - depth, x + bushPoints[5][0] + depth, y + bushPoints[5][1] - depth, 5910668);
        BaseCanvas.fillTriangle(g, x + bushPoints[5][0], y + bushPoints[5][1], x + bushPoints[7][0],
                y + bushPoints[7][1], x + bushPoints[5][0] + depth, y + bushPoints[5][1] - depth, 5910668);
        BaseCanvas.fillTriangle(g, x + bushPoints[7][0], y + bushPoints[7][1], x + bushPoints[5][0] + depth,
                y + bushPoints[5][1] - depth, x + bushPoints[7][0] + depth, y + bushPoints[7][1] - depth, 5910668);

        // front faces
        g.setColor(985143);
        // Front faces use the unshifted points and are drawn last.
        BaseCanvas.fillTriangle(g, x + bushPoints[0][0], y + bushPoints[0][1], x + bushPoints[1][0],
                y + bushPoints[1][1], x + bushPoints[2][0], y + bushPoints[2][1], 985143);
        BaseCanvas.fillTriangle(g, x + bushPoints[1][0], y + bushPoints[1][1], x + bushPoints[2][0],
                y + bushPoints[2][1], x + bushPoints[3][0], y + bushPoints[3][1], 985143);
        BaseCanvas.fillTriangle(g, x + bushPoints[4][0], y + bushPoints[4][1], x + bushPoints[5][0],
                y + bushPoints[5][1], x + bushPoints[6][0], y + bushPoints[6][1], 985143);
        BaseCanvas.fillTriangle(g, x + bushPoints[5][0], y + bushPoints[5][1], x + bushPoints[6][0],
                y + bushPoints[6][1], x + bushPoints[7][0], y + bushPoints[7][1], 985143);
    }

}
