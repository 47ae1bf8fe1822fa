/*
 * Moves one slot-racing car along a closed path of track points, loads its stats from a per-car
 * data file, and draws its rotated sprite. setTrackData must run before update or draw, because
 * both index the track array. getData reads name, speed, acceleration, brakes, grip and color
 * through the parent and attaches the sprite. Each tick, update applies the timer set by
 * speedChange to currentSpeed, lets computer cars (mode 2) choose gas or brake from the segments
 * ahead, then calls move. move steps the position toward the next point, builds drift on turns,
 * and runs a timed tumble once drift reaches ±140 or testCollision triggers one.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class Car
{
  //Private Vars
  private int moveDirX;
  private int moveDirY;
  private int axOffsetX;
  private int axOffsetY;
  /**
   * Row 0 holds point X and row 1 point Y in pixels. Row 2 holds a per-segment value where 3 or
   * more counts as a bend. Row 3 holds the values returned by getNextFrame. All rows are indexed
   * by segment number.
   */
  private int[][] trackSegment;
  public boolean loaded;
  private SlotRacingData parent;
  private byte currentFrame;
  private int speedUpTimer;
  private int thinkTimer;
  private int nextThink;
  private int tumbleTime;
  private int frameTimer;
  private Random rand;
  private int locSpeed;
  private int carID;
  //position in tenths of a pixel
  public int positionX, positionY;
  //public int speed
  public int currentSpeed;
  public boolean showTires;
  public String realName;
  public byte acceleration;
  public byte brakes;
  public int grip;

  public int lapCount;
  public int currentSegment;
  public int aiSkill;
  public int maxSpeed;
  public byte maxLaps;
  public int nextSegment;
  /**
   * Mode 2 marks a computer-controlled car, which steers its own gas and gets no vibration.
   */
  public int mode;
  /**
   * Signed slide amount: it grows on direction changes, shrinks each tick, starts a tumble at ±140
   * and shifts the drawn frame by one step per 200.
   */
  public int drift;
  public int color;
  private int driftDir;
  private Sprite mySprite;
  private int currentDir;
  /**
   * 0 is driving, 1 means a tumble was requested by drift or a collision, and 2 means a tumble is
   * running for tumbleTime ticks.
   */
  private int tumbleState;

  /**
   * Returns one of 24 direction indices for the vector (nextx, nexty). A zero vector yields
   * the value of case 0 below, which is 6.
   */
  private int getDir(int nextx, int nexty)
  {
    //Returns 0-23 Directions
    int locdir = 0;

    if ((nextx != 0) || (nexty != 0))
    {
      if ((nextx != 0) && (nexty == 0))
      {
        if (nextx < 0)
        {
          locdir = 12;
        }
        else
        {
          locdir = 0;
        }
      }
      else
      {
        if ((nexty != 0) && (nextx == 0))
        {
          if (nexty < 0)
          {
            locdir = 6;
          }
          else
          {
            locdir = 18;
          }
        }
        else
        {
          //calc dir
          int y = nexty;
          int x = nextx;
          if (y < 0)
          {
            y *= -1;
          }
          if (x < 0)
          {
            x *= -1;
          }
          // Scaling by 100 keeps the tangent |y|/|x| in integers. The thresholds 13, 41, 77, 130,
          // 241 and 760 are 100 times the tangents of 7.5°, 22.5°, 37.5°, 52.5°, 67.5° and 82.5°,
          // the midpoints between 15° steps.
          y *= 100;
          if (x != 0)
          {
            y /= x;
          }
          if (y <= 13)
          {
            locdir = 0; // 0°
          }
          else
          {
            if (y <= 41)
            {
              locdir = 1; //15°
            }
            else
            {
              if (y <= 77)
              {
                locdir = 2; //30°
              }
              else
              {
                if (y <= 130)
                {
                  locdir = 3; //45°
                }
                else
                {
                  if (y <= 241)
                  {
                    locdir = 4; //60°
                  }
                  else
                  {
                    if (y <= 760)
                    {
                      locdir = 5; //75°
                    }
                    else
                    {
                      locdir = 6;
                    }
                  }
                }
              }
            }
          }
          //now correct for 4 areas
          if ((nexty > 0) && (nextx > 0))
          {
            locdir = 24 - locdir;
          }
          if ((nexty > 0) && (nextx < 0))
          {
            locdir += 12;
          }
          else
          {
            if ((nexty < 0) && (nextx < 0))
            {
              locdir = 12 - locdir;
            }
          }
        }
      }
    }
    // Wraps 24, which 24 - 0 produces for shallow down-right vectors, back to 0.
    locdir = locdir % 24;

    // Maps the index to (6 - index) mod 24, so 0 is up (negative y) and values rise clockwise:
    // right is 6, down is 12 and left is 18. This matches the sprite frame order used in draw.
    switch (locdir)
    {
      case 0:
        locdir = 6;
        break;
      case 1:
        locdir = 5;
        break;
      case 2:
        locdir = 4;
        break;
      case 3:
        locdir = 3;
        break;
      case 4:
        locdir = 2;
        break;
      case 5:
        locdir = 1;
        break;
      case 6:
        locdir = 0;
        break;
      case 7:
        locdir = 23;
        break;
      case 8:
        locdir = 22;
        break;
      case 9:
        locdir = 21;
        break;
      case 10:
        locdir = 20;
        break;
      case 11:
        locdir = 19;
        break;
      case 12:
        locdir = 18;
        break;
      case 13:
        locdir = 17;
        break;
      case 14:
        locdir = 16;
        break;
      case 15:
        locdir = 15;
        break;
      case 16:
        locdir = 14;
        break;
      case 17:
        locdir = 13;
        break;
      case 18:
        locdir = 12;
        break;
      case 19:
        locdir = 11;
        break;
      case 20:
        locdir = 10;
        break;
      case 21:
        locdir = 9;
        break;
      case 22:
        locdir = 8;
        break;
      case 23:
        locdir = 7;
    }

    return locdir;
  }

  /**
   * lapCount stays -1 until reset or setTrackData sets it to 0.
   */
  Car()
  {
    moveDirX = 0;
    moveDirY = 0;
    axOffsetX = 0;
    axOffsetY = 0;
    loaded = false;
    positionX = 0;
    positionY = 0;
    currentSpeed = 0;
    lapCount = -1;
    maxLaps = 0;
    maxSpeed = 100;
    currentSegment = 0;
    nextSegment = 1;
    aiSkill = 0;
    mode = 0;
    drift = 0;
    tumbleState = 0;
    tumbleTime = 0;
    lapCount = -1;
    rand = new Random();
    thinkTimer = 0;
    nextThink = 0;
    frameTimer = 0;
    currentFrame = 0;
    currentDir = 0;
    driftDir = 0;
    showTires = false;
  }

  /**
   * Keeps parent, through which the car loads files, plays sounds, vibrates and reaches the
   * graphics it paints on.
   */
  Car(SlotRacingData parent)
  {
    moveDirX = 0;
    moveDirY = 0;
    axOffsetX = 0;
    axOffsetY = 0;
    loaded = false;
    positionX = 0;
    positionY = 0;
    currentSpeed = 0;
    lapCount = -1;
    maxLaps = 0;
    maxSpeed = 100;
    currentSegment = 0;
    nextSegment = 1;
    aiSkill = 0;
    mode = 0;
    drift = 0;
    tumbleState = 0;
    tumbleTime = 0;
    lapCount = -1;
    rand = new Random();
    thinkTimer = 0;
    nextThink = 0;
    frameTimer = 0;
    currentFrame = 0;
    currentDir = 0;
    driftDir = 0;
    showTires = false;
    this.parent = parent;
  }

  public void getData(Sprite carSprite, int carID)
  {
    // Drops any old sprite and track, zeroes race state and marks the car unloaded until the whole
    // file has parsed.
    clear();
    reset();
    loaded = false;
    try
    {
    	
      System.gc();
      this.carID = carID;
      //Read Car
      int offset = 0;
      // File layout: 4-byte id, 1-byte name length, name as big-endian 16-bit chars, 2-byte
      // maxSpeed, one byte each for acceleration, brakes and grip, a 4-byte color, then a tires
      // flag byte.
      byte[] rawData = parent.parent.loadFileData("/data/" + String.valueOf(carID) + ".dat");
      if (rawData == null)
      {
        // The catch at the end swallows this, so a missing file only leaves loaded false.
        throw new Exception("carData");
      }
      int id = BitFunc.byteToInt(rawData, offset, 4);
      // A file whose stored id differs from the requested one is ignored, with loaded still false
      // and no sprite attached.
      if (this.carID != id)
      {
        return;
      }
      offset += 4;
      //Reading the name. Length first, then 16 bit chars
      byte nameLength = rawData[offset++];
      //Read data
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < nameLength; i++)
      {
        // Adding 256 and taking mod 256 turns a signed byte into 0..255. Bytes 1 and -1 give 1 <<
        // 8 | 255 = 511.
        sb.append((char) (((rawData[offset] + 256) % 256) << 8 | ((rawData[offset + 1] + 256) % 256)));
        offset += 2;
      }
      realName = sb.toString();
      sb = null;
      //Now the other attributes
      maxSpeed = (((rawData[offset] + 256) % 256) << 8) | (((rawData[offset + 1] + 256) % 256));
      offset += 2;
      acceleration = rawData[offset++]; //Acceleration
      brakes = rawData[offset++]; //brakes
      //grip
      grip = rawData[offset++];
      //Color
      color = BitFunc.byteToInt(rawData, offset, 4);
      offset += 4;
      // Any nonzero flag byte turns tires on.
      if (rawData[offset] == 0)
      {
        showTires = false;
      }
      else
      {
        showTires = true;
      }
      //SetImgs
      mySprite = carSprite;

      if (mySprite != null)
      {
        mySprite.setVisible(true);
        collRadius = 14;
        // Both targets are in currentSpeed units and use aiSkill as it stands now. With maxSpeed
        // 200 and aiSkill 0, safeSpeed is 200*30/4 = 1500 and topSpeed is 2000.
        safeSpeed = ((maxSpeed * 30) / 4) - (aiSkill * 10);
        topSpeed = (maxSpeed * 10) - (aiSkill * 10);
      }
		rawData = null;
      System.gc();
      loaded = true;
      
      try
      {
        // Pauses the calling thread for one second after a successful load.
        Thread.sleep(1000);
      }
      catch (Exception e)
      {
      }

    }
    catch (Exception e)
    {
    }

  }

  public void reset()
  {
    lapCount = 0;
    currentSpeed = 0;
    speedUpTimer = 0;
    drift = 0;
    tumbleState = 0;
    thinkTimer = 0;
    nextThink = 0;
  }

  public void clear()
  {
    trackSegment = null;
    mySprite = null;
  }

  public int setTrackData(int[][] points)
  {
    int result = 0;
    trackSegment = points;
    currentSegment = 0;
    nextSegment = 1;
    lapCount = 0;
    //first Pos
    positionX = trackSegment[0][1] * 10;
    positionY = trackSegment[1][1] * 10;
    // The initial heading aims from point 0 at point 2, so the track needs at least three points.
    currentDir = getDir(trackSegment[0][2] * 10 - positionX, trackSegment[1][2] * 10 - positionY);
    return result;
  }

  public int getCurrentSpeed()
  {
    //Returns the speed scaled down for movement
    int locSpeed = currentSpeed / 10;
    // For example, currentSpeed 2000 gives 200, then 100 tenths, which is 10 pixels per tick.
    // Integer division makes any currentSpeed below 20 yield 0.
    locSpeed = (locSpeed * 50) / 100;
    return locSpeed;
  }

  private boolean getNextSegment()
  {
    boolean result = false;
    //Advance to the following segment
    currentSegment = currentSegment + 1;
    // Both indices wrap at the point count so the path is a closed loop.
    if (currentSegment == trackSegment[0].length)
    {
      currentSegment = 0;
    }
    nextSegment = currentSegment + 1;
    if (nextSegment == trackSegment[0].length)
    {
      nextSegment = 0;
    }
    //LAP
    if (currentSegment == 1)
    {
      parent.parent.playSound(1, 1);
      if (mode != 2)
      {
        //no vibra for computer-controlled cars
        parent.parent.doVibra(100, 500);
      }
      lapCount++;
    }
    return result;
  }

  public int getNextFrame()
  {
    //Returns Motion direction to set
    return trackSegment[3][segPlus5];
  }

  public int getPositionX()
  {
    //Return X Position
    return positionX / 10;
  }

  public int getPositionY()
  {
    //Return Y Position
    return positionY / 10;
  }

  /**
   * Integer square root by bisection, capped at 50 iterations. It returns the last midpoint, which
   * can be one below the true floor for non-squares. Input 0 or 1 gives 1 or 0 from the midpoint
   * of (1, value). The search state is kept in fields, so the method is not reentrant.
   */
  int sqrt(int value)
  {
    sqrtLow = 1;
    sqrtHigh = value;
    sqrtMid = -1;
    sqrtPrev = 0;
    sqrtIter = 0;
    while (sqrtIter < 50)
    {
      sqrtMid = (sqrtLow + sqrtHigh) / 2;
      //reached max precision
      if (sqrtMid == sqrtPrev)
      {
        break;
      }
      sqrtPrev = sqrtMid;
      if (sqrtMid * sqrtMid > value)
      {
        sqrtHigh = sqrtMid;
      }
      if (sqrtMid * sqrtMid < value)
      {
        sqrtLow = sqrtMid;
      }
      if (sqrtMid * sqrtMid == value)
      {
        break;
      }
      sqrtIter++;
    }
    return sqrtMid;
  }

  private int getDistance(int dx, int dy)
  {
    int loc = 0;
    aPosX = dx;
    aPosY = dy;
    // Both components are made positive before the shortcuts and the square root. A zero vector
    // falls through to sqrt(0), which returns 0.
    if (aPosX < 0)
    {
      aPosX *= -1;
    }
    if (aPosY < 0)
    {
      aPosY *= -1;
    }
    if ((aPosX == 0) && (aPosY != 0))
    {
      loc = aPosY;
    }
    else
    {
      if ((aPosY == 0) && (aPosX != 0))
      {
        loc = aPosX;
      }
      else
      {
        // Larger values are divided by 100 first to keep the squares in int range, evaluated left
        // to right as (a/100*a)/100. For (300, 400) that is 9 + 16 = 25, giving 100*5 = 500.
        if ((aPosX <= 100) && (aPosY <= 100)) //no overflow
        {
          loc = sqrt(((aPosX * aPosX) + (aPosY * aPosY)));
        }
        else
        {
          loc = 100 * sqrt(((aPosX / 100 * aPosX / 100) + (aPosY / 100 * aPosY / 100)));
        }
      }
    }
    return loc;
  }

  public int getPos()
  {
    // This yields a single increasing progress number. With 10 points, lapCount 1 at segment 9
    // gives 10, then the wrap to segment 0 adds the lap back and gives 1 + 10 = 11.
    int currLap = lapCount - 1;
    if ((currentSegment + 1 == 1))
    {
      currLap++;
    }
    return ((currentSegment + 1) + (currLap * trackSegment[0].length));
  }

  private void move(int speed)
  {
    locSpeed = getCurrentSpeed();
    //If Tumbling
    if (tumbleState == 1)
    {
      parent.parent.playSound(2, 1);
      // Tumble length is a quarter of the step size, so locSpeed 100 tumbles for 25 ticks. A
      // random drift in -199..199 gives the spin a direction when none existed.
      tumbleTime = locSpeed / 4;
      speedUpTimer = 0;
      tumbleState = 2;
      if (drift == 0)
      {
        drift = rand.nextInt() % 200;
      }
    }
    if (tumbleState == 0)
    {
      if (speed != 0)
      {
        // Vector to the next point in tenths of a pixel. Scaling it by speed/dist gives a step of
        // length speed: a point 30 pixels right at speed 100 gives 300*100/300 = 100.
        nextDirX = (trackSegment[0][nextSegment] * 10 - positionX);
        nextDirY = (trackSegment[1][nextSegment] * 10 - positionY);
        distNext = getDistance(nextDirX, nextDirY);
        moveDirX = nextDirX * speed;
        moveDirY = nextDirY * speed;
        if (distNext != 0)
        {
          moveDirX = moveDirX / distNext;
          moveDirY = moveDirY / distNext;
        }
        if (speed < distNext)
        {
          //normal
          positionX = positionX + moveDirX;
          positionY = positionY + moveDirY;
        }
        else if (speed == distNext)
        {
          //reach point exactly
          positionX = positionX + moveDirX;
          positionY = positionY + moveDirY;
          //now get next target
          if (getNextSegment())
          {
            ;
          }
        }
        else
        {
          //too far. move onto the target point, get next segment and move the rest
          nextDist = distNext;
          // On overshoot the step is cut back to moveDir*dist/speed, which is about the full
          // vector to the point. The car lands on the point, advances the segment, then
          // recursively moves the leftover distance toward the new target.
          restMove = speed - distNext;
          ipolDirX = moveDirX * distNext;
          ipolDirY = moveDirY * distNext;
          if (speed != 0)
          {
            ipolDirX = ipolDirX / speed;
            ipolDirY = ipolDirY / speed;
          }
          positionX = positionX + ipolDirX;
          positionY = positionY + ipolDirY;
          if (getNextSegment())
          {
            ;
          }
          move(restMove); //Move Rest speed to newCalculated target
        }
      }
      // The new heading comes from the segment's two track points, not from the car's position.
      newDir = getDir(trackSegment[0][nextSegment] - trackSegment[0][currentSegment],
          trackSegment[1][nextSegment] - trackSegment[1][currentSegment]);
      if (newDir != currentDir)
      {
        //changed dir
        diff = newDir - currentDir;
        // Differences beyond 4 steps wrap the long way round. currentDir 22 to newDir 1 gives -21,
        // which becomes 24 + 1 - 22 = 3, and the reverse gives -3.
        if ((diff > 4) | (diff < -4))
        {
          if (diff < 0)
          {
            diff = 24 + newDir - currentDir;
          }
          else
          {
            diff = (24 + currentDir - newDir) * -1;
          }
          diff = diff % 24;
        }
        // Drift grows with turn size, speed and grip. A one-step turn at locSpeed 100 and grip 3
        // adds 150, which reaches the 140 limit and starts a tumble.
        drift += (diff * locSpeed * grip) / 2;

        if (drift >= 140 || drift <= -140)
        {
          tumbleState = 1;
        }
        currentDir = newDir;
      }
    }
    else
    {
      //Tumbling mode with reduced speed
      if ((locSpeed - 10) > 0)
      {
        tmpMoveX = moveDirX * (locSpeed - 10);
        tmpMoveY = moveDirY * (locSpeed - 10);
        if (locSpeed != 0)
        {
          tmpMoveX = tmpMoveX / locSpeed;
          tmpMoveY = tmpMoveY / locSpeed;
        }
        positionX += tmpMoveX;
        positionY += tmpMoveY;
        currentSpeed -= 100;
      }
      else
      {
        currentSpeed = 100;
      }
      // Drift keeps growing by 50 in its own sign so the drawn frame spins.
      if (drift > 0)
      {
        drift += 50;
      }
      else
      {
        if (drift < 0)
        {
          drift -= 50;
        }
      }
      tumbleTime--;
      if (tumbleTime <= 0)
      {
        // When the tumble ends the car is put back on its current segment's start point, stopped,
        // with its heading recomputed. The ×100 scaling does not change the direction.
        tumbleState = 0;
        currentSpeed = 0;
        positionX = trackSegment[0][currentSegment] * 10;
        positionY = trackSegment[1][currentSegment] * 10;
        currentDir = getDir(trackSegment[0][nextSegment] * 100 - trackSegment[0][currentSegment] * 100,
            trackSegment[1][nextSegment] * 100 - trackSegment[1][currentSegment] * 100);
        drift = 0;
      }
    }
  }

  public void update()
  {
    thinkTimer++;
    frameTimer++;
    locSpeed = getCurrentSpeed();
    // Ten consecutive segment indices from the current one, wrapped at the length of row 2. The AI
    // below reads them, and getNextFrame reads segPlus5.
    segPlus1 = currentSegment;
    segPlus2 = nextSegment;
    segPlus3 = (segPlus2 + 1 >= trackSegment[2].length) ? (segPlus2 + 1) % trackSegment[2].length : segPlus2 + 1;
    segPlus4 = (segPlus3 + 1 >= trackSegment[2].length) ? (segPlus3 + 1) % trackSegment[2].length : segPlus3 + 1;
    segPlus5 = (segPlus4 + 1 >= trackSegment[2].length) ? (segPlus4 + 1) % trackSegment[2].length : segPlus4 + 1;
    segPlus6 = (segPlus5 + 1 >= trackSegment[2].length) ? (segPlus5 + 1) % trackSegment[2].length : segPlus5 + 1;
    segPlus7 = (segPlus6 + 1 >= trackSegment[2].length) ? (segPlus6 + 1) % trackSegment[2].length : segPlus6 + 1;
    segPlus8 = (segPlus7 + 1 >= trackSegment[2].length) ? (segPlus7 + 1) % trackSegment[2].length : segPlus7 + 1;
    segPlus9 = (segPlus8 + 1 >= trackSegment[2].length) ? (segPlus8 + 1) % trackSegment[2].length : segPlus8 + 1;
    segPlus10 = (segPlus9 + 1 >= trackSegment[2].length) ? (segPlus9 + 1) % trackSegment[2].length : segPlus9 + 1;
    if (tumbleState == 0)
    {
      // speedUpTimer below zero counts braking ticks up to 0. Brakes must not be 20: with brakes
      // 10 each tick removes 200/10 = 20 for 10 ticks.
      if (speedUpTimer < 0) // Brake
      {
        currentSpeed -= 200 / (20 - brakes);
        if (currentSpeed < 0)
        {
          currentSpeed = 0;
        }
        speedUpTimer++;
      }
      else if (speedUpTimer > 0)
      {
        //this is the acceleration
        currentSpeed += (150 * ((2000 - currentSpeed) / 70)) / 10 / acceleration;
        if (currentSpeed > 2000)
        {
          currentSpeed = 2000;
        }
        speedUpTimer--;
      }
      ;
    }
    // move uses the step taken before this tick's speed change, so that change shows up next tick.
    move(locSpeed);
    if (tumbleState == 0)
    {
      //speed changes: KEY_NUM2=accelerate, KEY_NUM8=brake
      //Computer is allowed to choose
      //Compare next segments
      if (mode == 2 && speedUpTimer == 0 && thinkTimer >= nextThink)
      {
        //Decide
        accell = true;
        if ((
            (trackSegment[2][segPlus1] >= 3) |
            (trackSegment[2][segPlus2] >= 3) |
            (trackSegment[2][segPlus3] >= 3) |
            (trackSegment[2][segPlus4] >= 3) |
                (trackSegment[2][segPlus5] >= 3) |
                (trackSegment[2][segPlus6] >= 3) |
                (trackSegment[2][segPlus7] >= 3) |
                (trackSegment[2][segPlus8] >= 3) |
                (trackSegment[2][segPlus9] >= 3) |
                (trackSegment[2][segPlus10] >= 3)
        ))
        {
          //a bend lies within the next ten segments
          //Too fast ?
          if ((
              (trackSegment[2][segPlus6] < 3) | //keep gas unless all far segments are bends
                  (trackSegment[2][segPlus7] < 3) |
                  (trackSegment[2][segPlus8] < 3) |
                  (trackSegment[2][segPlus9] < 3) |
                  (trackSegment[2][segPlus10] < 3)
          ))
          {
            accell = true;
          }
          else
          {
            accell = (currentSpeed > safeSpeed) ? false : true;
          }
        }
        else
        {
          //no bend ahead
          accell = (currentSpeed > topSpeed) ? false : true;
        }
        //now set the gas
        if (accell)
        {
          speedChange(Canvas.KEY_NUM2);
        }
        else
        {
          speedChange(Canvas.KEY_NUM8);
        }
        thinkTimer = 0;
        // The delay is the absolute value of -4..4 times 5, giving 0, 5, 10, 15 or 20 ticks.
        nextThink = (rand.nextInt() % 5) * 5;
        if (nextThink < 0)
        {
          nextThink = nextThink * -1;
        }
      }
      //Driftreduce
      if (drift < 0)
      {
        // Drift recovers by 4*(5 - grip) per tick and is clamped at zero so it never changes sign.
        // Grip 3 removes 8 per tick.
        drift += (8 * (5 - grip)) / 2;
        if (drift > 0)
        {
          drift = 0;
        }
      }
      else
      {
        if (drift > 0)
        {
          drift -= (8 * (5 - grip)) / 2;
          if (drift < 0)
          {
            drift = 0;
          }
        }
      }
    }

  }
  private int line;
  /**
   * Scratch vector from the car to the next point, set by move.
   */
  private int nextDirX;
  private int nextDirY;

  public void draw(int startx, int starty)
  {
    line = 1146;
    int locdir = currentDir;
    // Adds one frame per 200 drift to the heading. currentDir 3 with drift 450 gives (30 + 22)/10
    // = 5, and currentDir 0 with drift -450 gives -2, which wraps to 22.
    locdir = ((locdir * 10) + ((drift * 10) / 200)) / 10;
    if (locdir < 0)
    {
      locdir = 24 + locdir;
    }
    locdir = locdir % 24;
    line = 1160;
    switch (locdir)
    {
      // Each frame gets an offset of about 7 pixels pointing opposite its heading. Frame 0 (up)
      // shifts down by 7, and frame 6 (right) shifts left by 7.
      case 0:
        axOffsetX = 0;
        axOffsetY = 7;
        break;
      case 1:
        axOffsetX = -2;
        axOffsetY = 7;
        break;
      case 2:
        axOffsetX = -3;
        axOffsetY = 6;
        break;
      case 3:
        axOffsetX = -5;
        axOffsetY = 5;
        break;
      case 4:
        axOffsetX = -6;
        axOffsetY = 3;
        break;
      case 5:
        axOffsetX = -7;
        axOffsetY = 2;
        break;
      case 6:
        axOffsetX = -7;
        axOffsetY = 0;
        break;
      case 7:
        axOffsetX = -7;
        axOffsetY = -2;
        break;
      case 8:
        axOffsetX = -6;
        axOffsetY = -3;
        break;
      case 9:
        axOffsetX = -5;
        axOffsetY = -5;
        break;
      case 10:
        axOffsetX = -3;
        axOffsetY = -6;
        break;
      case 11:
        axOffsetX = -2;
        axOffsetY = -7;
        break;
      case 12:
        axOffsetX = 0;
        axOffsetY = -7;
        break;
      case 13:
        axOffsetX = 2;
        axOffsetY = -7;
        break;
      case 14:
        axOffsetX = 3;
        axOffsetY = -6;
        break;
      case 15:
        axOffsetX = 5;
        axOffsetY = -5;
        break;
      case 16:
        axOffsetX = 6;
        axOffsetY = -3;
        break;
      case 17:
        axOffsetX = 7;
        axOffsetY = -2;
        break;
      case 18:
        axOffsetX = 7;
        axOffsetY = 0;
        break;
      case 19:
        axOffsetX = 7;
        axOffsetY = 2;
        break;
      case 20:
        axOffsetX = 6;
        axOffsetY = 3;
        break;
      case 21:
        axOffsetX = 5;
        axOffsetY = 5;
        break;
      case 22:
        axOffsetX = 3;
        axOffsetY = 6;
        break;
      case 23:
        axOffsetX = 2;
        axOffsetY = 7;
    }
    line = 1224;
    line = 1258;
    // With no sprite attached the method returns after computing the offsets, without painting.
    if (mySprite != null)
    {
      mySprite.setPosition(startx + (positionX / 10) + axOffsetX,
          starty + (positionY / 10) + axOffsetY);
      line = 1262;

      mySprite.setFrame(locdir);

      line = 1268;

    }
    else
    {
      return;
    }

    //Map frames without own image to a mirrored frame (flip flags)
    mySprite.mirrorFrame = mySprite.getFrame();
    mySprite.mirror = 0;
    if (mySprite.getFrame() >= mySprite.frame_Y_count)
    {
      switch (mySprite.getFrame())
      {
        case 7:
          mySprite.mirrorFrame = 5;
          mySprite.mirror = 16384;
          break;
        case 8:
          mySprite.mirrorFrame = 4;
          mySprite.mirror = 16384;
          break;
        case 9:
          mySprite.mirrorFrame = 3;
          mySprite.mirror = 16384;
          break;
        case 10:
          mySprite.mirrorFrame = 2;
          mySprite.mirror = 16384;
          break;
        case 11:
          mySprite.mirrorFrame = 1;
          mySprite.mirror = 16384;
          break;
        case 12:
          mySprite.mirrorFrame = 0;
          mySprite.mirror = 16384;
          break;
        case 13:
          mySprite.mirrorFrame = 1;
          mySprite.mirror = 24576;
          break;
        case 14:
          mySprite.mirrorFrame = 2;
          mySprite.mirror = 24576;
          break;
        case 15:
          mySprite.mirrorFrame = 3;
          mySprite.mirror = 24576;
          break;
        case 16:
          mySprite.mirrorFrame = 4;
          mySprite.mirror = 24576;
          break;
        case 17:
          mySprite.mirrorFrame = 5;
          mySprite.mirror = 24576;
          break;
        case 18:
          mySprite.mirrorFrame = 6;
          mySprite.mirror = 8192;
          break;
        case 19:
          mySprite.mirrorFrame = 5;
          mySprite.mirror = 8192;
          break;
        case 20:
          mySprite.mirrorFrame = 4;
          mySprite.mirror = 8192;
          break;
        case 21:
          mySprite.mirrorFrame = 3;
          mySprite.mirror = 8192;
          break;
        case 22:
          mySprite.mirrorFrame = 2;
          mySprite.mirror = 8192;
          break;
        case 23:
          mySprite.mirrorFrame = 1;
          mySprite.mirror = 8192;
          break;
        case 24:
          mySprite.mirrorFrame = 0;
          mySprite.setFrame(0);
          break;
        default:
          ;
      }
    }
    mySprite.paint(this.parent.internal_graphics, parent.dg);

    line = 1316;

  }

  /**
   * KEY_NUM2 or -1 requests acceleration, and KEY_NUM8 or -2 requests braking. A new request
   * only starts when the opposite timer is not running. Requests are ignored while tumbling.
   */
  public void speedChange(int speedChange)
  {
    if (tumbleState == 0)
    {
      if ((speedChange == Canvas.KEY_NUM2) | (speedChange == -1))
      {
        // Acceleration starts only below speed 2000 and when no braking is running. Each request
        // sets acceleration ticks, so acceleration 5 gives 5 ticks.
        if ((((currentSpeed / 10) < 200))
            && (speedUpTimer <= 0))
        {
          speedUpTimer = acceleration;
        }
      }
      else
      {
        if (((speedChange == Canvas.KEY_NUM8) | (speedChange == -2)))
        {
          if (((currentSpeed / 10) > 0)
              && (speedUpTimer >= 0))
          {
            // Braking runs for 20 - brakes ticks, so stronger brakes run for fewer ticks with a
            // larger decrease per tick.
            speedUpTimer = -(20 - brakes);
          }
        }
      }
    }
  }
  /**
   * Working values for move, update, getDistance, sqrt and testCollision are kept as fields and
   * overwritten on each call. In tumble mode move reuses the last drive step in moveDirX and
   * moveDirY.
   */
  private int diff;
  private int aPosX;
  private int aPosY;
  private int segPlus1;
  private int segPlus2;
  private int segPlus3;
  private int segPlus4;
  private int segPlus5;
  private int segPlus6;
  private int segPlus7;
  private int segPlus8;
  private int segPlus9;
  private int segPlus10;
  private int newDir;
  private int collRadius;
  private int distNext;
  private int restMove;
  private int ipolDirX;
  private int ipolDirY;
  private int tmpMoveX;
  private int tmpMoveY;
  private int safeSpeed;
  private int topSpeed;
  private boolean accell;
  private int distX;
  private int distY;
  private int nextDist;
  private int sqrtLow;
  private int sqrtHigh;
  private int sqrtMid;
  private int sqrtPrev;
  private int sqrtIter;

  public void testCollision(Car player2Car)
  {
    // The test is a square of collRadius pixels on each axis. collRadius is set to 14 only when
    // getData attaches a sprite. Cars 10 pixels apart on both axes collide.
    distX = getPositionX() - player2Car.getPositionX();
    distY = getPositionY() - player2Car.getPositionY();
    distX = distX < 0 ? distX * -1 : distX;
    distY = distY < 0 ? distY * -1 : distY;
    if ((distX < collRadius) & (distY < collRadius))
    {
      //Collision
      if (player2Car.tumbleState == 0)
      {
        if (mode != 2)
        {
          //no vibra for computer-controlled cars
          parent.parent.doVibra(100, 1000);
        }
        player2Car.tumbleState = 1;
        //Take from higher speed
        if (player2Car.currentSpeed < currentSpeed)
        {
          player2Car.currentSpeed = currentSpeed;
        }

      }
      if (tumbleState == 0)
      {
        tumbleState = 1;
        //Take from higher speed
        if (currentSpeed < player2Car.currentSpeed)
        {
          currentSpeed = player2Car.currentSpeed;
        }
      }
    }

  }
}
