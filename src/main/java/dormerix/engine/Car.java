/*
 * Simulates one race car, either driven by the player or by the computer, and advances it once per
 * frame. The constructor loads scaled sprites. reset, setLapCount, setOthers and beginRace then
 * prepare the car, in that order. After that, update runs every frame. For the player's car,
 * update folds in state left by the input methods (turnLeft, turnRight, accelerate, brake,
 * activateNitro). For a computer car, update picks a lane and speed from the road's curvature and
 * from nearby cars. Both paths move the car along the road, handle collisions, checkpoints or
 * laps, and write the resulting world position into the CarState returned by getView.
 */
package dormerix.engine;

import dormerix.core.GameConfig;
import dormerix.core.RandomUtil;
import dormerix.graphics.GameImage;
import dormerix.graphics.Graphics;
import dormerix.graphics.ImageLoader;
import java.util.Random;

public final class Car {
    /**
     * Lateral limit shared by all cars. Once lateral goes past plus or minus this value, it is
     * pinned to plus or minus bandEdge and the car may lose speed.
     */
    private static long bandLimit = 3481;
    private static long bandEdge  = 3481;
    /**
     * Used only to choose among collision sounds. nextInt() can be negative, so the switch
     * statements on its remainder by 3 can fall through with no sound.
     */
    private Random random = new Random();
    /**
     * These four points are scratch buffers for the curvature-drift step in update. They are
     * reused every frame so that no objects are allocated per frame.
     */
    private TrackPoint anchorPos = new TrackPoint();
    private TrackPoint prevPos = new TrackPoint();
    private TrackPoint deltaPos = new TrackPoint();
    private TrackPoint trailPos = new TrackPoint();
    /**
     * Every other car in the race, filled by setOthers. It is used for spacing, lane choice and
     * collision checks.
     */
    private Car[] others;
    private int otherCount;
    /**
     * Road node passed as a hint to the road's locate and locatePath calls. beginRace sets it to
     * the start node, and clearSegment sets it to null.
     */
    private TrackNode segment;
    private PathPoint outPos;
    private TrackPoint pos;
    public TrackPoint offset;
    private long accel;
    private long brake;
    /**
     * Top speed before scaling. reset overwrites the constructor's value and derives speedSteps
     * from it.
     */
    private long speedRange;
    private long lateralStart;
    private long targetSpeed;
    protected long speed;
    /**
     * Four speeds at one to four fifths of speedRange. With the throttle flag set, acceleration
     * stops one unit below each of them.
     */
    private long[] speedSteps = new long[4];
    private boolean throttleOn = false;
    /**
     * Lane the car is aiming for on the lateral axis. Computer cars also read other cars' value of
     * this field to find who shares their lane.
     */
    private long steerTarget;
    private long lateral;
    /**
     * Elapsed time at which a steering boost began, or 0 when no boost is active. While it is
     * non-zero, target speed is halved and the curvature speed change is skipped.
     */
    private long boostTimer = 0L;
    private long lastBoostTime = 0L;
    private int boostDir = 0;
    /**
     * Sideways velocity of the player's car, kept within plus or minus 4096. It moves lateral each
     * frame and reduces forward movement.
     */
    private long steerVel;
    protected long progress;
    protected long totalDist;
    /**
     * Non-zero while the player is braking. In that state, update does not recompute targetSpeed,
     * so the target of 0 set by brake stays in force.
     */
    private int braking;
    /**
     * Steering direction: -1 for left, 0 for none, 1 for right.
     */
    private int steerDir;
    public long driftLeft;
    public long driftRight;
    public int turnFrame;
    /**
     * leftStamp and rightStamp record when the car last stopped steering that way, for double-tap
     * boost detection. 0 means not yet recorded.
     */
    private long leftStamp;
    private long rightStamp;
    /**
     * 1 selects the player branch of update and 0 selects the computer branch. The input methods
     * act only when this is 1.
     */
    private int raceMode;
    protected GameImage[] sprites;
    private GameImage[] shadowSprites;
    /**
     * Horizontal dust offsets from the sprite centre, one per view. They are only filled for car
     * index 0, so drawCar reaches them only for that car.
     */
    private int[] frontOffsets;
    private int[] rearOffsets;
    protected long lastProgress;
    /**
     * Road heading at the last progress sample. -40960000 is a marker meaning no heading has been
     * sampled yet.
     */
    private long prevAngle;
    /**
     * Race stage: 0 before beginRace, 1 while racing, 2 once finished. Human update also stops
     * doing work once the stage reaches 10 or more.
     */
    private int stage;
    private int lapCount;
    private int lapsDone;
    private long[] lapTimes;
    private String label;
    private long speedScale;
    private long gripScale;
    private long driftScale;
    /**
     * Nitro state. A positive value is the remaining boost time and counts down each frame. A
     * negative value is a cooldown that counts up from -40960. Zero means nitro is ready.
     */
    private long nitro;
    private SkidMarks skidMarks;
    private CarState view;
    private long raceTimer = 0L;
    private boolean lapRecorded = false;
    /**
     * Screen-height-dependent penalty value set when the player hits a hazard on its side of the
     * road.
     */
    public int penalty = 0;
    public long checkpointTime = 0L;
    public long lapTime = 0L;

    /**
     * Builds the display state and sprite sets for car number carIndex, where 0 is the player's
     * car. RaceManager.raceEngine must already hold a track, because the sprite sizes depend on
     * it. The method also writes the shared GameImage.frameCount.
     */
    public Car(int carIndex) {
        System.out.print(new StringBuffer().append("Initialize bolid colors").append(carIndex).append("\n").toString());
        this.speedRange = -2013265920L;
        this.accel = 819200L;
        this.brake = 1228800L;
        this.pos = new TrackPoint();
        this.outPos = new PathPoint();
        this.offset = new TrackPoint();
        this.view = new CarState();
        this.view.width = 262144L;
        this.view.height = 245760L;
        this.view.type = carIndex + 1;
        GameImage.frameCount = GameImage.defaultFrameCount;
        this.view.delay = 0;
        // Frame sizes scale from minScale, which is 80% of the track height, up to 4096 in equal
        // steps. For example, with 8 frames and minScale 2048 the step is 256. The frames then use
        // scales 2048, 2304 and so on up to 3840.
        long minScale = 8L * RaceManager.raceEngine.getTrackHeight() / 10L;
        long scaleStep = (4096L - minScale) / GameImage.frameCount;
        int[] widths = new int[GameImage.frameCount];
        int[] heights = new int[GameImage.frameCount];

        // Sprite sizes for each scaled frame
        int index;
        for(index = 0; index < GameImage.frameCount; ++index) {
            // Each size multiplies the segment length by the car's world width or height and by
            // the frame's scale. Each product is divided by 4096 right after it, which keeps the
            // intermediate values within long range.
            widths[index] = (int)(RaceManager.raceEngine.m_Track.segmentLength * this.view.width / 4096L * (minScale + index * scaleStep) / 4096L / 4096L);
            heights[index] = (int)(RaceManager.raceEngine.m_Track.segmentLength * this.view.height / 4096L * (minScale + index * scaleStep) / 4096L / 4096L);
        }

        this.throttleOn = false;
        this.sprites = new GameImage[4];
        if(carIndex == 0) {
            // Loads four views, from file suffix _4 down to _1, into slots 0 to 3. drawCar uses
            // slot 3's offsets.
            this.sprites[0] = ImageLoader.load(new StringBuffer().append("/gameplay/car").append(Config.humanCarIndex).append("_4.png").toString(), 0, 1, widths, heights);
            this.sprites[1] = ImageLoader.load(new StringBuffer().append("/gameplay/car").append(Config.humanCarIndex).append("_3.png").toString(), 0, 1, widths, heights);
            this.sprites[2] = ImageLoader.load(new StringBuffer().append("/gameplay/car").append(Config.humanCarIndex).append("_2.png").toString(), 0, 1, widths, heights);
            this.sprites[3] = ImageLoader.load(new StringBuffer().append("/gameplay/car").append(Config.humanCarIndex).append("_1.png").toString(), 0, 1, widths, heights);
            System.out.println(new StringBuffer().append("CREATE HUMAN CAR INDEX = ").append(Config.humanCarIndex).toString());
            this.shadowSprites = new GameImage[4];
            this.shadowSprites[0] = ImageLoader.load("/gameplay/car1_4_s.png", 0, 1, widths, heights);
            this.shadowSprites[1] = ImageLoader.load("/gameplay/car1_3_s.png", 0, 1, widths, heights);
            this.shadowSprites[2] = ImageLoader.load("/gameplay/car1_2_s.png", 0, 1, widths, heights);
            this.shadowSprites[3] = ImageLoader.load("/gameplay/car1_1_s.png", 0, 1, widths, heights);
            this.frontOffsets = new int[4];
            // Each offset is a fixed fraction of frame 1's width, measured from the sprite centre.
            // For example, on a 90-pixel frame the front offset for view 0 is 77 - 45 = 32.
            this.frontOffsets[0] = 77 * this.sprites[0].frames[1].getWidth() / 90 - this.sprites[0].frames[1].getWidth() / 2;
            this.frontOffsets[1] = 73 * this.sprites[1].frames[1].getWidth() / 90 - this.sprites[1].frames[1].getWidth() / 2;
            this.frontOffsets[2] = 67 * this.sprites[2].frames[1].getWidth() / 90 - this.sprites[2].frames[1].getWidth() / 2;
            this.frontOffsets[3] = 62 * this.sprites[3].frames[1].getWidth() / 90 - this.sprites[3].frames[1].getWidth() / 2;
            this.rearOffsets = new int[4];
            this.rearOffsets[0] = 45 * this.sprites[0].frames[1].getWidth() / 90 - this.sprites[0].frames[1].getWidth() / 2;
            this.rearOffsets[1] = 34 * this.sprites[1].frames[1].getWidth() / 90 - this.sprites[1].frames[1].getWidth() / 2;
            this.rearOffsets[2] = 29 * this.sprites[2].frames[1].getWidth() / 90 - this.sprites[2].frames[1].getWidth() / 2;
            this.rearOffsets[3] = 25 * this.sprites[3].frames[1].getWidth() / 90 - this.sprites[3].frames[1].getWidth() / 2;
        } else {
            // AI cars pick a random model different from the human one
            index = RandomUtil.nextInt(5);
            // If the random model matches the player's model, the next one is used, wrapping 4
            // round to 0. This way a computer car never shares the player's sprites.
            if(index == Config.humanCarIndex) { ++index; index %= 5; }
            this.sprites[0] = ImageLoader.load(new StringBuffer().append("/gameplay/car").append(index).append("_4.png").toString(), 0, 1, widths, heights);
            this.sprites[1] = ImageLoader.load(new StringBuffer().append("/gameplay/car").append(index).append("_3.png").toString(), 0, 1, widths, heights);
            this.sprites[2] = ImageLoader.load(new StringBuffer().append("/gameplay/car").append(index).append("_2.png").toString(), 0, 1, widths, heights);
            this.sprites[3] = ImageLoader.load(new StringBuffer().append("/gameplay/car").append(index).append("_1.png").toString(), 0, 1, widths, heights);
            System.out.println(new StringBuffer().append("CREATE AI CAR INDEX = ").append(index).toString());
        }
        this.stage = 0;
        this.raceMode = 0;
        this.braking = 0;
        this.checkpointTime = 0L;
        this.lapTime = 0L;
        this.speedScale = 4096L;
        this.driftScale = 4096L;
        this.gripScale = 5325L;
        this.skidMarks = null;
        this.lapRecorded = false;
    }

    public final void setThrottleOn(boolean enabled) {
        this.throttleOn = true;
    }

    public final boolean isThrottleOn() {
        return this.throttleOn;
    }

    /**
     * Draws a dust puff at the given screen point, only if dust images are loaded and speed is at
     * least 409600. The dust frame is picked at random from three frames per steering direction.
     * When steering, the puff is shifted by the front or rear offset, which only the player's car
     * has.
     */
    public final void drawCar(int x, int y) {
        if(RaceManager.raceEngine.dust[0] != null) {
            if(this.speed < 409600L) {
                return;
            }

            RandomUtil.nextInt(4);
            int frameIdx = 0;
            if(this.steerDir == 0) {
                frameIdx = 0 + RandomUtil.nextInt(3);
                Graphics.drawImage(RaceManager.raceEngine.dust[frameIdx], x, y, 33);
            } else if(this.steerDir == 1) {
                frameIdx = 3 + RandomUtil.nextInt(3);
                Graphics.drawImage(RaceManager.raceEngine.dust[frameIdx], x + this.frontOffsets[3], y, 33);
            } else if(this.steerDir == -1) {
                frameIdx = 6 + RandomUtil.nextInt(3);
                Graphics.drawImage(RaceManager.raceEngine.dust[frameIdx], x + this.rearOffsets[3], y, 33);
            }
        }

    }

    public final long getProgress() {
        return this.progress;
    }

    public final long getTotalDist() {
        return this.totalDist;
    }

    public final long getLateral() {
        return this.lateral;
    }

    public final void setBraking(int value) {
        this.braking = 1;
    }

    public final void releaseSteer(int value) {
        this.steerDir = 0;
    }

    public final int isDriftingLeft() {
        return this.steerDir < 0 ? 1 : 0;
    }

    public final int isDriftingRight() {
        return this.steerDir > 0 ? 1 : 0;
    }

    /**
     * Places the car at a start position and sets its speed limits. It must run before beginRace,
     * because beginRace copies lateralStart into lateral and steerTarget. For example, range
     * 4096000 gives speed steps 819200, 1638400, 2457600 and 3276800.
     */
    public final void reset(long startProgress, long startLateral, long range, long acceleration) {
        this.lateralStart = startLateral;
        this.lateral = this.lateralStart;
        this.accel = acceleration;
        this.speedRange = range;
        this.progress = startProgress;
        this.totalDist = startProgress;
        this.stage = 0;
        this.lapRecorded = false;
        this.checkpointTime = 0L;
        this.lapTime = 0L;
        this.speedSteps[0] = this.speedRange / 5L;
        this.speedSteps[1] = 2L * this.speedRange / 5L;
        this.speedSteps[2] = 3L * this.speedRange / 5L;
        this.speedSteps[3] = 4L * this.speedRange / 5L;
    }

    /**
     * Allocates one time slot per lap. Both update branches write into this array, so it must be
     * called before the race ends.
     */
    public final void setLapCount(int count) {
        this.lapCount = count;
        this.lapTimes = new long[this.lapCount];

        for(int lap = 0; lap < this.lapCount; ++lap) {
            this.lapTimes[lap] = 0L;
        }

    }

    /**
     * Returns 1 if any other car is strictly ahead by less than range and aims for the given lane.
     * Otherwise it returns 0. Computer cars use it to check whether a lane is clear before moving
     * into it.
     */
    private int findBlocker(long lane, long range) {
        for(int index = 0; index < this.otherCount; ++index) {
            long gap = this.others[index].totalDist - this.totalDist;
            if(gap < range && gap > 0L && this.others[index].steerTarget == lane) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Copies every car except this one into others. This car must appear in cars exactly once. The
     * array holds count - 1 slots, so copying count cars would overflow it.
     */
    public final void setOthers(int count, Car[] cars) {
        this.others = new Car[count - 1];
        int added = 0;

        for(int index = 0; index < count; ++index) {
            if(cars[index] != this) {
                this.others[added] = cars[index];
                ++added;
            }
        }

        this.otherCount = added;
    }

    /**
     * Starts the race. The player's car gets its motion, boost, nitro and heading state cleared. A
     * computer car gets an initial target speed from the curvature at its start point. Both kinds
     * then enter stage 1 with nitro cooling down. The road's shared checkpoint and hazard indexes
     * are also reset, so every car calling this resets them again.
     */
    public final void beginRace() {
        this.segment = RaceManager.raceEngine.getRoad().startNode;

        if(this.raceMode == 1) {
            Car car = this;
            this.skidMarks = new SkidMarks();
            car.steerTarget = car.lateralStart;
            car.lateral = car.lateralStart;
            car.steerVel = 0L;
            car.segment = RaceManager.raceEngine.getRoad().startNode;
            car.speed = 0L;
            car.raceTimer = 0L;
            car.boostTimer = 0L;
            car.lastBoostTime = 0L;
            car.boostDir = 0;
            car.driftLeft = 0L;
            car.driftRight = 0L;
            car.leftStamp = 0L;
            car.rightStamp = 0L;
            car.lastProgress = car.progress;
            car.prevAngle = -40960000L;
            car.turnFrame = 3;
            car.penalty = 0;
            car.checkpointTime = 0L;
            car.lapTime = 0L;
        } else if(this.raceMode == 0) {
            Car car = this;
            car.steerTarget = car.lateralStart;
            car.lateral = car.lateralStart;
            car.segment = RaceManager.raceEngine.getRoad().startNode;
            car.speed = 0L;
            long curvature = RaceManager.raceEngine.getRoad().locate(car.progress, car.lateral, car.segment, car.pos, car.offset);
            if(curvature < 0L) {
                curvature = -curvature;
            }

            // A sharper curve lowers the target. For example, curvature -1024 becomes 1024, so
            // range 4096000 gives 3072 * 4096000 / 4096 = 3072000.
            car.targetSpeed = (4096L - curvature) * car.speedRange / 4096L;
        }

        this.stage = 1;
        // Nitro starts in cooldown, so activateNitro only works after about 40960 units of frame
        // time have passed.
        this.nitro = -40960L;
        RaceManager.raceEngine.getRoad().segmentIndex = 0;
        RaceManager.raceEngine.getRoad().hazardIndex = 0;
        this.lapRecorded = false;
        this.checkpointTime = 0L;
        this.lapTime = 0L;
        this.lapsDone = 0;
    }

    /**
     * Advances the car by one frame, scaling every rate by the engine's frameDelta. The player
     * branch applies steering, curvature drift, speed control, collisions, checkpoints and
     * hazards. The computer branch applies lane choice, speed control, collisions and lap
     * counting. Both branches end by positioning the car in the world.
     */
    public final void update() {
        long curvature;
        TrackNode sample;
        // Human-controlled car
        if(this.raceMode == 1) {
            Car car = this;
            if(this.stage < 10) {
                // The checkpoint timer only runs during stage 1 on roads that define checkpoint
                // bonuses.
                if(this.stage == 1 && RaceManager.raceEngine.getRoad().checkpointBonus != null) {
                    this.raceTimer += RaceManager.raceEngine.frameDelta;
                }

                // Active nitro counts down. When it runs past zero, a full cooldown starts. The
                // cooldown then counts up and is clamped to 0, which makes nitro available again.
                if(this.nitro > 0L) {
                    this.nitro -= RaceManager.raceEngine.frameDelta;
                    if(this.nitro < 0L) {
                        this.nitro = -40960L;
                        if(this.skidMarks != null) {
                        }
                    }
                } else if(this.nitro < 0L) {
                    this.nitro += RaceManager.raceEngine.frameDelta;
                    if(this.nitro > 0L) {
                        this.nitro = 0L;
                    }
                }

                Car steering = car;
                if(car.raceMode == 1 && steering.stage == 1) {
                    // Steering only acts at speed 40960 or above. Below that speed, steerVel and
                    // lateral stay frozen.
                    if(steering.speed >= 40960L) {
                        long delta = RaceManager.raceEngine.frameDelta;
                        // The stamp for a direction is taken on the first frame that the car is
                        // not steering that way. turnLeft and turnRight compare against it to
                        // detect a quick second press.
                        if(steering.steerDir >= 0 && steering.leftStamp == 0L) {
                            steering.leftStamp = RaceManager.raceEngine.elapsedTime;
                        }

                        if(steering.steerDir <= 0 && steering.rightStamp == 0L) {
                            steering.rightStamp = RaceManager.raceEngine.elapsedTime;
                        }

                        // With no steering, the drift counters reset and steerVel decays toward
                        // zero at the same rate it builds. It is clamped so it cannot overshoot
                        // past zero.
                        if(steering.steerDir == 0) {
                            steering.driftRight = 0L;
                            steering.driftLeft = 0L;
                            if(steering.steerVel > 0L) {
                                steering.steerVel -= delta * 3L * steering.driftScale / 4096L;
                                if(steering.steerVel < 0L) {
                                    steering.steerVel = 0L;
                                }
                            } else if(steering.steerVel < 0L) {
                                steering.steerVel += delta * 3L * steering.driftScale / 4096L;
                                if(steering.steerVel > 0L) {
                                    steering.steerVel = 0L;
                                }
                            }
                        } else if(steering.steerDir == 1) {
                            steering.driftRight += RaceManager.raceEngine.frameDelta;
                            // For example, delta 410 with driftScale 4096 adds 1230 per frame. The
                            // cap of 4096 is then reached in four frames.
                            steering.steerVel += delta * 3L * steering.driftScale / 4096L;
                            if(steering.steerVel > 4096L) {
                                steering.steerVel = 4096L;
                            }
                        } else if(steering.steerDir == -1) {
                            steering.driftLeft += RaceManager.raceEngine.frameDelta;
                            steering.steerVel -= delta * 3L * steering.driftScale / 4096L;
                            if(steering.steerVel < -4096L) {
                                steering.steerVel = -4096L;
                            }
                        }

                        // Lateral moves by steerVel scaled by frame time. For example, steerVel
                        // 4096 with delta 410 moves the car 410 units.
                        steering.lateral += delta * steering.steerVel / 4096L;
                        if(steering.lateral < -bandLimit) {
                            System.out.println("Zderzenie z banda L");
                            switch(steering.random.nextInt() % 3) {
                                case 0:
                                    RaceManager.menuState.playSound(1);
                                    break;
                                case 1:
                                    RaceManager.menuState.playSound(3);
                                    break;
                                case 2:
                                    RaceManager.menuState.playSound(0);
                            }

                            steering.lateral = -bandEdge;
                            if(steering.speed > 122880L) {
                                // Hitting the barrier keeps 90% of the speed (for example 2000000
                                // becomes 1800000) and ends any boost. At 122880 or below the
                                // speed is left alone.
                                steering.speed = 9000L * steering.speed / 10000L;
                                steering.boostTimer = 0L;
                            }
                        } else if(steering.lateral > bandLimit) {
                            System.out.println("Zderzenie z banda R");
                            switch(steering.random.nextInt() % 3) {
                                case 0:
                                    RaceManager.menuState.playSound(2);
                                    break;
                                case 1:
                                    RaceManager.menuState.playSound(3);
                                    break;
                                case 2:
                                    RaceManager.menuState.playSound(0);
                            }

                            steering.lateral = bandEdge;
                            if(steering.speed > 122880L) {
                                steering.speed = 9000L * steering.speed / 10000L;
                                steering.boostTimer = 0L;
                            }
                        }

                        // Records the lane the player occupies, so computer cars can see who
                        // shares their lane.
                        if(steering.lateral < -1638L) {
                            steering.steerTarget = -2458L;
                        } else if(steering.lateral > 1638L) {
                            steering.steerTarget = 2458L;
                        } else {
                            steering.steerTarget = 0L;
                        }
                    }
                } else {
                    steering.steerDir = 0;
                }

                // Road curvature pushes the car sideways
                curvature = 0L;
                // Heading is sampled at the road centre for the previous and current progress. The
                // change between the two samples is used as the road's turn for this frame.
                if(car.speed > 0L && car.lastProgress != car.progress) {
                    RaceManager.raceEngine.getRoad().locate(car.lastProgress, 0L, null, car.prevPos, car.trailPos);
                    curvature = RaceManager.raceEngine.getRoad().locate(car.progress, 0L, car.segment, car.deltaPos, car.anchorPos);
                    car.deltaPos.x -= car.prevPos.x;
                    car.deltaPos.y -= car.prevPos.y;
                    car.deltaPos.normalize();
                    long angle = TrackPoint.getHeading(car.deltaPos);
                    // The first sample after beginRace only records the heading.
                    if(car.prevAngle > -40960000L) {
                        long turn = car.prevAngle - angle;
                        // A jump of 1228800 or more in either direction is wrapped back by
                        // 1474560. This stops a heading that crosses the wrap point from reading
                        // as a huge turn.
                        if(turn >= 1228800L) {
                            turn -= 1474560L;
                        } else if(turn <= -1228800L) {
                            turn += 1474560L;
                        }

                        // The turn pushes the car sideways by one fortieth of its size. The
                        // barrier rules from the steering step then apply.
                        long drift = turn / 40L;
                        car.lateral += drift;
                        if(car.lateral < -bandLimit) {
                            car.lateral = -bandEdge;
                            if(car.speed > 122880L) {
                                car.speed = 9000L * car.speed / 10000L;
                                car.boostTimer = 0L;
                            }
                        } else if(car.lateral > bandLimit) {
                            car.lateral = bandEdge;
                            if(car.speed > 122880L) {
                                car.speed = 9000L * car.speed / 10000L;
                                car.boostTimer = 0L;
                            }
                        }

                        if(car.lateral < -1638L) {
                            car.steerTarget = -2048L;
                        } else if(car.lateral > 1638L) {
                            car.steerTarget = 2048L;
                        } else {
                            car.steerTarget = 0L;
                        }

                        // On a noticeable turn with no boost, speed changes by 15 times lateral.
                        // The sign flips with the turn's direction. For example, lateral 2000 on a
                        // positive turn costs 30000.
                        if(car.boostTimer == 0L && MathUtil.abs(turn) > 409L) {
                            if(turn > 0L) {
                                car.speed -= car.lateral * 15L;
                            } else {
                                car.speed += car.lateral * 15L;
                            }
                        }
                    }

                    car.lastProgress = car.progress;
                    car.prevAngle = angle;
                }

                // In stage 2 the target becomes 0 with braking on, so the car coasts to a stop at
                // the full brake rate.
                if(car.stage == 2) {
                    car.targetSpeed = 0L;
                    car.braking = 1;
                } else if(car.stage == 1 && car.braking == 0) {
                    if(car.nitro > 0L) {
                        // With nitro the curve is ignored and gripScale raises the target. Without
                        // nitro the target scales by (4096 - curvature) and speedScale, divided by
                        // 4096 squared.
                        car.targetSpeed = car.speedRange * car.speedScale / 4096L * car.gripScale / 4096L;
                    } else {
                        car.targetSpeed = (4096L - curvature) * car.speedRange * car.speedScale / 16777216L;
                    }

                    // The target is first cut to 80%, then cut again by level. For example, range
                    // 4096000 with speedScale 4096 on a straight gives 4096000, then 3276800, then
                    // 2621440 at level 50.
                    car.targetSpeed = car.targetSpeed * 800L / 1000L;
                    if(RaceManager.menuState.getLevel() > 60) {
                        car.targetSpeed = car.targetSpeed * 700L / 1000L;
                    } else if(RaceManager.menuState.getLevel() > 40) {
                        car.targetSpeed = car.targetSpeed * 800L / 1000L;
                    } else if(RaceManager.menuState.getLevel() > 20) {
                        car.targetSpeed = car.targetSpeed * 900L / 1000L;
                    }
                }

                if(car.boostTimer > 0L) {
                    car.targetSpeed = car.targetSpeed * 50L / 100L;
                }

                if(car.speed < car.targetSpeed) {
                    // Acceleration per frame, scaled by frame time, accel and speedScale.
                    long gain = RaceManager.raceEngine.frameDelta * car.accel / 4096L * car.speedScale / 4096L;
                    // With throttle on, acceleration stops just below each speed step
                    if(car.throttleOn) {
                        // With the throttle flag set, speed is held one unit under the next step.
                        // For example, at 800000 with a gain of 30000 and a step at 819200, speed
                        // stops at 819199. isAtSpeedStep detects this hold and snapToSpeedStep
                        // releases it. Above the last step, speed rises to the target.
                        if(car.speed < car.speedSteps[0]) {
                            if(car.speed + gain >= car.speedSteps[0]) {
                                car.speed = car.speedSteps[0] - 1L;
                            } else {
                                car.speed += gain;
                            }
                        } else if(car.speed < car.speedSteps[1]) {
                            if(car.speed + gain >= car.speedSteps[1]) {
                                car.speed = car.speedSteps[1] - 1L;
                            } else {
                                car.speed += gain;
                            }
                        } else if(car.speed < car.speedSteps[2]) {
                            if(car.speed + gain >= car.speedSteps[2]) {
                                car.speed = car.speedSteps[2] - 1L;
                            } else {
                                car.speed += gain;
                            }
                        } else if(car.speed < car.speedSteps[3]) {
                            if(car.speed + gain >= car.speedSteps[3]) {
                                car.speed = car.speedSteps[3] - 1L;
                            } else {
                                car.speed += gain;
                            }
                        } else {
                            car.speed += gain;
                            if(car.speed > car.targetSpeed) {
                                car.speed = car.targetSpeed;
                            }
                        }
                    } else {
                        car.speed += gain;
                        if(car.speed > car.targetSpeed) {
                            car.speed = car.targetSpeed;
                        }
                    }
                } else if(car.speed > car.targetSpeed) {
                    long delta = RaceManager.raceEngine.frameDelta;
                    long decel;
                    // Braking removes twice delta times brake divided by 4096. Coasting uses a
                    // quarter of that. For example, delta 410 with brake 1228800 takes off 246000
                    // when braking and 61500 when coasting.
                    if(car.braking > 0) {
                        decel = delta * car.brake;
                    } else {
                        decel = delta * (25L * car.brake / 100L);
                    }

                    decel /= 4096L;
                    car.speed -= 2L * decel;
                    if(car.speed < car.targetSpeed) {
                        car.speed = car.targetSpeed;
                    }
                }

                long move;
                // Sideways velocity eats into forward movement, and the result is floored at 0.
                // For example, speed 1000000 with steerVel 4096 gives 918080. Over delta 410 that
                // is about 91897 units of progress.
                if((move = car.speed - MathUtil.abs(car.steerVel) * 20L) < 0L) {
                    move = 0L;
                }

                move = move * RaceManager.raceEngine.frameDelta / 4096L;
                int hitIndex = 0;

                // A car counts as hit if it would be 0 to 143360 ahead after this move and less
                // than 1638 apart sideways. When several match, the last one is taken, and each
                // match plays a sound.
                for(int other = 0; other < car.otherCount; ++other) {
                    long gap = car.others[other].totalDist - (car.totalDist + move);
                    if(gap > 0L && gap < 143360L && MathUtil.abs(car.lateral - car.others[other].lateral) < 1638L) {
                        hitIndex = other + 1;

                        switch(car.random.nextInt() % 3) {
                            case 0:
                                RaceManager.menuState.playSound(0);
                                break;
                            case 1:
                                RaceManager.menuState.playSound(1);
                                break;
                            case 2:
                                RaceManager.menuState.playSound(2);
                                break;
                            default:
                                RaceManager.menuState.playSound(0);
                        }
                    }
                }

                if(hitIndex == 0) {
                    if(RaceManager.m_nGameMode == 0) {
                        // In game mode 0, crossing either of the two checkpointPos marks faster
                        // than 1433600 lowers RaceManager.startFlag by 15, floored at 0, and
                        // enables the countdown.
                        if(car.progress < RaceManager.raceEngine.getRoad().checkpointPos[0] && car.progress + move >= RaceManager.raceEngine.getRoad().checkpointPos[0] && car.speed > 1433600L) {
                            RaceManager.startFlag -= 15;
                            if(RaceManager.startFlag < 0) {
                                RaceManager.startFlag = 0;
                            }
                            RaceManager.enableCountdown();
                        }

                        if(car.progress < RaceManager.raceEngine.getRoad().checkpointPos[1] && car.progress + move >= RaceManager.raceEngine.getRoad().checkpointPos[1] && car.speed > 1433600L) {
                            RaceManager.startFlag -= 15;
                            if(RaceManager.startFlag < 0) {
                                RaceManager.startFlag = 0;
                            }
                            RaceManager.enableCountdown();
                        }
                    }

                    car.progress += move;
                    car.totalDist += move;
                    if(RaceManager.raceEngine.getRoad().checkpoints != null) {
                        // Checkpoint positions are stored divided by 4096 and shifted back here.
                        // Only the checkpoint at the road's current segmentIndex is tested, and
                        // only the player's car advances that index.
                        long checkpoint = (long)RaceManager.raceEngine.getRoad().checkpoints[RaceManager.raceEngine.getRoad().segmentIndex] << 12;
                        if(car.progress - move < checkpoint && car.progress >= checkpoint) {
                            // lapTime is the timer reading minus that checkpoint's bonus, also
                            // stored divided by 4096.
                            car.lapTime = car.raceTimer - ((long)RaceManager.raceEngine.getRoad().checkpointBonus[RaceManager.raceEngine.getRoad().segmentIndex] << 12);
                            // Crossing the last checkpoint finishes the race. The finish time is
                            // stored in the final lap slot and stage 2 is entered.
                            if(RaceManager.raceEngine.getRoad().segmentIndex == RaceManager.raceEngine.getRoad().checkpoints.length - 1) {
                                car.lapTimes[car.lapCount - 1] = RaceManager.raceEngine.elapsedTime;
                                car.stage = 2;
                                car.lapRecorded = false;
                            } else {
                                if(RaceManager.raceEngine.getRoad().segmentIndex > 0) {
                                    car.checkpointTime = RaceManager.raceEngine.elapsedTime;
                                }

                                ++RaceManager.raceEngine.getRoad().segmentIndex;
                                car.raceTimer = 0L;
                                car.lapRecorded = false;
                            }
                        }
                    }

                    if(car.penalty > 0) {
                        car.penalty -= 2;
                        if(car.penalty < 0) {
                            car.penalty = 0;
                        }
                    }

                    car.penalty = 0;
                    // Hazard positions are stored divided by 4096. The sign picks the side:
                    // negative hits cars with lateral below -1300, positive hits cars above 1300.
                    // The index advances on crossing whether or not the car was hit.
                    long hazard = (long)Math.abs(RaceManager.raceEngine.getRoad().hazards[RaceManager.raceEngine.getRoad().hazardIndex]) << 12;
                    if(car.progress - move < hazard && car.progress >= hazard) {
                        System.out.println("AAA");
                        if(RaceManager.raceEngine.getRoad().hazards[RaceManager.raceEngine.getRoad().hazardIndex] < 0) {
                            System.out.println("BBB");
                            if(car.lateral < -1300L) {
                                System.out.println("CCC");
                                // Shifting left by 2 and dividing by 10 keeps 40% of the speed.
                                // For example, 2000000 becomes 800000.
                                car.speed = car.speed << 2;
                                car.speed /= 10L;
                                car.penalty = 15;
                                if(GameConfig.screenHeight < 320 && GameConfig.screenHeight > 200) {
                                    car.penalty = 12;
                                } else if(GameConfig.screenHeight < 200) {
                                    car.penalty = 10;
                                }

                                car.boostTimer = 0L;
                            }
                        } else if(car.lateral > 1300L) {
                            System.out.println("CCC2");
                            car.speed = car.speed << 2;
                            car.speed /= 10L;
                            car.penalty = 15;
                            if(GameConfig.screenHeight < 320 && GameConfig.screenHeight > 200) {
                                car.penalty = 12;
                            } else if(GameConfig.screenHeight < 200) {
                                car.penalty = 10;
                            }

                            car.boostTimer = 0L;
                        }

                        ++RaceManager.raceEngine.getRoad().hazardIndex;
                    }
                } else {
                    // Hitting a car cuts this car's speed and target to 70% and raises the struck
                    // car's speed by 20%.
                    car.targetSpeed *= 7L;
                    car.targetSpeed /= 10L;
                    car.speed *= 7L;
                    car.speed /= 10L;
                    car.others[hitIndex - 1].speed *= 12L;
                    car.others[hitIndex - 1].speed /= 10L;
                }

                TrackPoint trackPos = car.pos;
                // locate gives a position on the road plane, whose y goes into view.z. If
                // locatePath returns a node, its full 3D point replaces that position.
                RaceManager.raceEngine.getRoad().locate(car.progress, car.lateral, car.segment, trackPos, car.offset);
                car.view.x = trackPos.x;
                car.view.z = trackPos.y;
                sample = RaceManager.raceEngine.getRoad().locatePath(car.progress, car.lateral, car.segment, car.outPos, car.offset);
                if(sample != null) {
                    PathPoint path = car.outPos;
                    car.view.x = path.x;
                    car.view.y = path.y;
                    car.view.z = path.z;
                }

                // A boost lasts only while the player keeps steering. Releasing steering ends it
                // and stamps the time, which then blocks a new boost for 12288 units.
                if(car.boostTimer > 0L && car.isDriftingLeft() == 0 && car.isDriftingRight() == 0) {
                    car.boostTimer = 0L;
                    car.lastBoostTime = RaceManager.raceEngine.elapsedTime;
                }

                // The checkpoint time and lapTime readouts are cleared 16384 units after a
                // checkpoint was set.
                if(car.checkpointTime > 0L && RaceManager.raceEngine.elapsedTime - car.checkpointTime > 16384L) {
                    car.checkpointTime = 0L;
                    car.lapTime = 0L;
                }
            } else {
                car.turnFrame = 3;
            }
        // AI car
        } else if(this.raceMode == 0) {
            Car car = this;
            // A computer car is positioned from its state at the start of the frame, and its
            // movement is applied afterwards. Curvature from this locate call drives the target
            // speed and lane choice.
            curvature = RaceManager.raceEngine.getRoad().locate(car.progress, car.lateral, car.segment, car.pos, car.offset);
            car.view.x = car.pos.x;
            car.view.z = car.pos.y;
            sample = RaceManager.raceEngine.getRoad().locatePath(car.progress, car.lateral, car.segment, car.outPos, car.offset);
            if(sample != null) {
                car.view.x = car.outPos.x;
                car.view.y = car.outPos.y;
                car.view.z = car.outPos.z;
            }

            if(car.stage != 0) {
                long absCurvature = curvature;
                if(curvature < 0L) {
                    absCurvature = -curvature;
                }

                long range = car.speedRange;
                // The base target is 5325/4096 of speedRange, reduced by the curve. For example,
                // curvature 1024 with range 4096000 gives 3993 * 1000 = 3993000.
                car.targetSpeed = 5325L * (4096L - absCurvature) / 4096L * range / 4096L;
                long lookAhead;
                if(car.stage == 2) {
                    car.targetSpeed = 0L;
                    car.steerDir = 0;
                }

                // No other car close behind
                boolean clearBehind = true;
                lookAhead = 1638400L;
                int other = 0;

                // The car may change lanes only if no other car is behind it within 1638400.
                while(true) {
                    if(other >= car.otherCount) {
                        clearBehind = true;
                        break;
                    }

                    long gap = car.totalDist - car.others[other].totalDist;
                    if(gap < 1638400L && gap > 0L) {
                        clearBehind = false;
                        break;
                    }

                    ++other;
                }

                boolean canOvertake = clearBehind;
                lookAhead = 1638400L;
                long blockerSpeed = 0L;

                // Slower car ahead in the same lane
                for(int candidate = 0; candidate < car.otherCount; ++candidate) {
                    long ahead = car.others[candidate].totalDist - car.totalDist;
                    if(ahead < 1638400L && ahead > 0L && car.others[candidate].steerTarget == car.steerTarget && car.others[candidate].speed < car.speed) {
                        blockerSpeed = car.others[candidate].speed;
                        break;
                    }
                }

                long leaderSpeed;
                if((leaderSpeed = blockerSpeed) > 0L) {
                    // With a clear road behind, an off-centre car returns to lane 0 if that lane
                    // is free within 245760. Otherwise it follows at about 90% of the leader's
                    // speed. A centred car moves right if the lane at 2457 is free. Otherwise, or
                    // when something is behind, it drops straight to 80% of the leader's speed.
                    if(canOvertake) {
                        if(car.steerTarget != 0L) {
                            if(car.findBlocker(0L, 245760L) == 0) {
                                car.steerTarget = 0L;
                            } else {
                                car.targetSpeed = leaderSpeed * 3686L / 4096L;
                            }
                        } else if(car.findBlocker(2457L, 245760L) == 0) {
                            car.steerTarget = 1228L;
                        } else {
                            car.targetSpeed = 8L * leaderSpeed / 10L;
                            car.speed = car.targetSpeed;
                        }
                    } else {
                        car.targetSpeed = 8L * leaderSpeed / 10L;
                        car.speed = car.targetSpeed;
                    }
                }

                // With no blocker, a strong curve moves the car toward the inside lane from its
                // start lane. Otherwise the car returns to its start lane once nothing occupies
                // that lane within 4096000 ahead.
                if(leaderSpeed == 0L && canOvertake) {
                    if(curvature > 1228L) {
                        if(car.lateralStart == -2048L) {
                            car.steerTarget = 0L;
                        } else if(car.lateralStart == 0L) {
                            car.steerTarget = 2048L;
                        }
                    } else if(curvature < -1228L) {
                        if(car.lateralStart == 2048L) {
                            car.steerTarget = 0L;
                        } else if(car.lateralStart == 0L) {
                            car.steerTarget = -2048L;
                        }
                    } else {
                        boolean blocked = true;
                        if(car.steerTarget != car.lateralStart) {
                            int blockers = car.findBlocker(car.lateralStart, 4096000L);
                            blocked = blockers != 0;
                            if(!blocked) {
                                car.steerTarget = car.lateralStart;
                            }
                        }
                    }
                }

                // Lateral moves toward steerTarget at 0.8 units per unit of frame time, clamped so
                // it does not overshoot.
                if(car.lateral < car.steerTarget) {
                    car.lateral += 8L * RaceManager.raceEngine.frameDelta / 10L;
                    if(car.lateral > car.steerTarget) {
                        car.lateral = car.steerTarget;
                    }
                } else if(car.lateral > car.steerTarget) {
                    car.lateral -= 8L * RaceManager.raceEngine.frameDelta / 10L;
                    if(car.lateral < car.steerTarget) {
                        car.lateral = car.steerTarget;
                    }
                }

                if(RaceManager.m_nGameMode == 0) {
                    // In game mode 0, the target is halved within 8192000 before each
                    // checkpointPos mark. If a car is within range of both marks, the target is
                    // halved twice.
                    if(car.progress < RaceManager.raceEngine.getRoad().checkpointPos[0] && car.progress > RaceManager.raceEngine.getRoad().checkpointPos[0] - 8192000L) {
                        car.targetSpeed /= 2L;
                    }

                    if(car.progress < RaceManager.raceEngine.getRoad().checkpointPos[1] && car.progress > RaceManager.raceEngine.getRoad().checkpointPos[1] - 8192000L) {
                        car.targetSpeed /= 2L;
                    }
                }

                if(car.speed < car.targetSpeed) {
                    car.speed += RaceManager.raceEngine.frameDelta * car.accel / 4096L;
                    if(car.speed > car.targetSpeed) {
                        car.speed = car.targetSpeed;
                    }
                } else if(car.speed > car.targetSpeed) {
                    car.speed -= RaceManager.raceEngine.frameDelta * car.brake / 4096L;
                    if(car.speed < car.targetSpeed) {
                        car.speed = car.targetSpeed;
                    }
                }

                // Distance this frame plus a fixed extra depending on the spacing setting
                long move = car.speed * RaceManager.raceEngine.frameDelta / 4096L + (4096 + (4096 * Config.spacing << 2));
                int hitIndex = 0;

                for(int index = 0; index < car.otherCount; ++index) {
                    long gap = car.others[index].totalDist - (car.totalDist + move);
                    if(gap > 0L && gap < 143360L && MathUtil.abs(car.lateral - car.others[index].lateral) < 1638L) {
                        hitIndex = index + 1;
                    }
                }

                if(hitIndex == 0) {
                    car.progress += move;
                    car.totalDist += move;
                    // When progress passes the road length, it wraps by modulo and the lap time is
                    // stored in the next slot. After lapCount laps the car finishes.
                    if(car.progress > RaceManager.raceEngine.getRoad().length && car.stage == 1) {
                        car.progress %= RaceManager.raceEngine.getRoad().length;
                        car.lapTimes[car.lapsDone] = RaceManager.raceEngine.elapsedTime;
                        ++car.lapsDone;
                        if(car.lapsDone >= car.lapCount) {
                            car.stage = 2;
                            car.steerDir = 0;
                            System.out.println("AI complete");
                        }
                    }
                } else {
                    car.targetSpeed *= 7L;
                    car.targetSpeed /= 10L;
                    car.speed *= 7L;
                    car.speed /= 10L;
                    car.others[hitIndex - 1].speed *= 12L;
                    car.others[hitIndex - 1].speed /= 10L;
                }
            }
        }

    }

    /**
     * Starts nitro only for the player's car while racing and only when nitro is 0, so neither
     * active nor cooling. With gripScale 5325, for example, nitro lasts 8192 + 10650 = 18842
     * units.
     */
    public final void activateNitro() {
        if(this.raceMode == 1 && this.stage == 1 && this.nitro == 0L) {
            this.nitro = 8192L + (this.gripScale << 1);
            this.braking = 0;
            this.targetSpeed = this.speedRange * this.speedScale / 4096L * this.gripScale / 4096L;
        }
    }

    /**
     * Clears braking so that the next update recomputes the target from road curvature. The target
     * set here mostly stands until that recompute.
     */
    public final void accelerate() {
        if(this.raceMode == 1 && this.stage == 1) {
            this.braking = 0;
            this.targetSpeed = this.speedRange * this.speedScale / 4096L;
        }
    }

    public final void brake() {
        if(this.raceMode == 1 && this.stage == 1) {
            this.braking = 1;
            this.targetSpeed = 0L;
        }
    }

    /**
     * A boost starts when right is pressed again within 800 units of last releasing it, and more
     * than 12288 units after the previous boost ended. Clearing the stamp stops one release from
     * triggering twice.
     */
    public final void turnRight() {
        if(this.raceMode == 1 && this.stage == 1) {
            // A quick second press starts a boost
            if(RaceManager.raceEngine.elapsedTime - this.lastBoostTime > 12288L && RaceManager.raceEngine.elapsedTime - this.rightStamp < 800L) {
                this.boostTimer = RaceManager.raceEngine.elapsedTime;
                this.boostDir = 1;
            }

            this.rightStamp = 0L;
            this.driftLeft = 0L;
            this.steerDir = 1;
        }
    }

    public final void turnLeft() {
        if(this.raceMode == 1 && this.stage == 1) {
            if(RaceManager.raceEngine.elapsedTime - this.lastBoostTime > 12288L && RaceManager.raceEngine.elapsedTime - this.leftStamp < 800L) {
                this.boostTimer = RaceManager.raceEngine.elapsedTime;
                this.boostDir = -1;
            }

            this.leftStamp = 0L;
            this.driftRight = 0L;
            this.steerDir = -1;
        }
    }

    /**
     * True when speed sits one unit below a step, which is where throttle-limited acceleration
     * holds it.
     */
    public final boolean isAtSpeedStep() {
        return this.speed != this.speedSteps[0] - 1L && this.speed != this.speedSteps[1] - 1L && this.speed != this.speedSteps[2] - 1L && this.speed != this.speedSteps[3] - 1L ? false : true;
    }

    /**
     * Moves a speed held just below a step to just above it, so the throttle-limited acceleration
     * can climb toward the next step.
     */
    public final void snapToSpeedStep() {
        if(this.speed == this.speedSteps[0] - 1L) {
            this.speed = this.speedSteps[0] + 1L;
        } else if(this.speed == this.speedSteps[1] - 1L) {
            this.speed = this.speedSteps[1] + 1L;
        } else if(this.speed == this.speedSteps[2] - 1L) {
            this.speed = this.speedSteps[2] + 1L;
        } else if(this.speed == this.speedSteps[3] - 1L) {
            this.speed = this.speedSteps[3] + 1L;
        }

    }

    public final int getStage() {
        return this.stage;
    }

    public final CarState getView() {
        return this.view;
    }

    public final void setHumanControlled(int value) {
        this.raceMode = 1;
    }

    /**
     * Converts the final lap slot from 4096-unit time to thousandths. For example, 40960 becomes
     * 10000.
     */
    public final int getLastLapTime() {
        return (int)(1000L * this.lapTimes[this.lapCount - 1] / 4096L);
    }

    public final void setLabel(String text) {
        this.label = new String(text);
        System.out.println(new StringBuffer().append("[").append(text).append("]").toString());
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setSpeedScale(long scale) {
        this.speedScale = scale;
    }

    public final void setGripScale(long scale) {
        this.gripScale = scale;
    }

    public final void setDriftScale(long scale) {
        this.driftScale = 9011L;
    }

    /**
     * Returns 4096 when nitro is ready. During cooldown it rises linearly from 0 to 4096. During
     * nitro it divides the remaining time by the whole-number quotient of the start value over
     * 4096. For example, 18842 divided by 4 gives 4710, which then falls.
     */
    public final long getSpeedFactor() {
        if(this.nitro == 0L) {
            return 4096L;
        } else {
            return this.nitro < 0L ? (this.nitro + 40960L) / 10L : this.nitro / ((8192L + (this.gripScale << 1)) / 4096L);
        }
    }

    public final void clearSegment() {
        this.segment = null;
    }

    /**
     * Reports the boost direction only while a boost is active, and 0 otherwise.
     */
    final int getBoostDir() {
        return this.boostTimer > 0L ? this.boostDir : 0;
    }
}
