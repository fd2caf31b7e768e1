/**
 * Level state lives mostly in static tables of short rows. prepareEntityType allocates each table
 * and placeEntity fills it in order. Because the fields are static, every GameScreen instance
 * shares them.
 */
public final class GameScreen extends BaseCanvas implements Updatable {
	public static int screenState = 0;
	public static int stageIndex;
	public static int stageTimer;
	public static int subState;
	public int frameTick;
	public static int moverCount;
	public static short[][] movers;
	public static int turretCount;
	public static short[][] turrets;
	public static int triggerCount;
	public static int triggerGroupCount;
	public static short[][] triggers;
	public static int sentryCount;
	public static short[][] sentries;
	public static int switchCount;
	public static short[][] switches;
	public Actor[] switchActors;
	public static int specialMarkerIndex;
	public static int markerCount;
	public static short[][] markers;
	public static int pickupCount;
	public static short[][] pickups;
	public static int obstacleCount;
	public static short[][] obstacles;
	public Actor gateActor;
	public static int enemyCount;
	public static short[][] enemies;
	public static short exitX;
	public static short exitY;
	public static int playerStartX;
	public static int playerStartY;
	public static int playerStartFrame;
	public static int playerState;
	public Actor exitActor;
	public Actor playerActor;
	public Actor[] barrierActors;
	public AnimSet[] pickupAnims;
	public AnimSet[] barrierAnims;
	public static int focusX;
	public static int focusY;
	public static int mapPixelHeight;
	public boolean[][] solidTiles;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapColumns;
	public static int mapRows;
	public Camera camera;
	public int tilesetId;
	public boolean[] tileSolid;
	public AnimSet[] currentAnims;
	public static int placedCount;
	
	public final void setTileFlag(int tilesetEntityId, int tileIndex) {
		new StringBuffer("tilesetEntityId ").append(tilesetEntityId).toString();
		// tileSolid is indexed by tile number. A tile's flag must be set before setTile uses that
		// number, because setTile copies the flag at placement time.
		tileSolid[tileIndex] = readFlag();
	}
	
	public final void initMap(int columns, int rows) {
		mapColumns= columns;
		mapRows= rows;
		mapPixelHeight = rows * tileHeight;
		// The view is 240 wide and at most 368 high, so a map shorter than 368 px gets a camera
		// exactly its height. tileHeight must be set before this call.
		camera = Camera.create(240, Math.min(mapPixelHeight, 368));
		this.camera.setMap(columns, rows, Resources.loadTileset(tilesetId), tileWidth, tileHeight);
		// solidTiles is indexed [column][row], matching the argument order of setTile.
		solidTiles = new boolean[columns][];
		for(int i= 0; i < columns; i++)
			solidTiles[i] = new boolean[rows];
		// initLevel runs only after the camera map and solidTiles exist, because setTile writes to
		// both.
		initLevel();
		camera.setSpriteCapacity(200);
		// The obstacle table has a fixed 150 rows of 8 shorts. placeEntity writes at
		// obstacleCount, so a 151st obstacle throws ArrayIndexOutOfBoundsException.
		obstacles = new short[150][];
		for(int i= 0; i < obstacles.length; i++)
			obstacles[i] = new short[8];
	}
	
	public final void setTile(int column, int row, int tileIndex) {
		this.camera.setTile(column, row, tileIndex);
		solidTiles[column][row] = this.tileSolid[tileIndex];
	}
	
	// Loads the graphics for an entity type and allocates its table before its entities are placed.
	public final void prepareEntityType(int type, int count) {
		// Types that only allocate a table (12, 14, 16, 17, 21) leave currentAnims as the previous
		// type set it. Type 27 does the same, since it loads into barrierAnims. Unlisted types do
		// nothing. Each table must be sized for every entity placeEntity will add, since it fills
		// them by index.
		switch(type) {
			case 1:
				currentAnims = Resources.loadAnims(7170);
				return;
			case 2:
				currentAnims = Resources.loadAnims(2051);
				turrets = new short[count][];
				return;
			case 3:
				currentAnims = Resources.loadAnims(7171);
				return;
			case 4:
				currentAnims = Resources.loadAnims(7172);
				return;
			case 5:
				currentAnims = Resources.loadAnims(7173);
				return;
			case 6:
				currentAnims = Resources.loadAnims(7174);
				return;
			case 7:
				currentAnims = Resources.loadAnims(7175);
				return;
			case 8:
				currentAnims = Resources.loadAnims(3073);
				return;
			case 9:
				currentAnims = Resources.loadAnims(15361);
				return;
			case 10:
				currentAnims = Resources.loadAnims(3074);
				return;
			case 11:
				{
					currentAnims= Resources.loadAnims(32769);
					SpriteModel model;
					(model= Resources.loadModel(32768)).parts= currentAnims;
					playerActor= new Actor();
					playerActor.model= model;
				}
				return;
			case 12:
				markers= new short[count][];
				return;
			case 13:
				currentAnims = Resources.loadAnims(15364);
				return;
			case 14:
				movers= new short[count][];
				return;
			case 15:
				{
					currentAnims= Resources.loadAnims(3075);
					SpriteModel model;
					(model= Resources.loadModel(3072)).parts= currentAnims;
					gateActor= new Actor();
					gateActor.model= model;
				}
				return;
			case 16:
				triggers= new short[count][];
				return;
			case 17:
				enemies= new short[count][];
				return;
			case 18:
				currentAnims = Resources.loadAnims(7177);
				return;
			case 19:
				currentAnims = Resources.loadAnims(7178);
				return;
			case 20:
				currentAnims = Resources.loadAnims(7176);
				return;
			case 21:
				sentries = new short[count][];
				return;
			case 22:
				currentAnims = Resources.loadAnims(3076);
				return;
			case 23:
				currentAnims = Resources.loadAnims(7180);
				return;
			case 24:
				{
					// Switch actors and their model are built only on the first call; later calls
					// reuse them and replace only the switches table.
					if(switchActors == null) {
						currentAnims = Resources.loadAnims(2054);
						SpriteModel model;
						(model = Resources.loadModel(2050)).parts = currentAnims;
						switchActors = new Actor[count];
						for(int i = 0; i < count; i++) {
							switchActors[i] = new Actor();
							switchActors[i].model = model;
						}
					}
					switches = new short[count][];
				}
				return;
			case 25:
				currentAnims = Resources.loadAnims(7181);
				return;
			case 26:
				currentAnims = Resources.loadAnims(15366);
				return;
			case 27:
				{
					barrierAnims = Resources.loadAnims(11267);
					SpriteModel model;
					(model = Resources.loadModel(11265)).parts = barrierAnims;
					barrierActors = new Actor[count];
					for(int i = 0; i < count; i++) {
						barrierActors[i] = new Actor();
						barrierActors[i].model = model;
					}
				}
				break;
			case 28:
				currentAnims = Resources.loadAnims(11269);
				return;
			case 29:
				currentAnims = Resources.loadAnims(11268);
				return;
			case 30:
				currentAnims = Resources.loadAnims(15367);
				return;
			case 31:
				{
					// The pickup animations load only once, but the pickups table is replaced on
					// every call.
					if(pickupAnims == null)
						pickupAnims = Resources.loadAnims(15368);
					pickups = new short[count][];
				}
				return;
			case 32:
				{
					currentAnims= Resources.loadAnims(7169);
					SpriteModel model;
					(model= Resources.loadModel(7168)).parts= currentAnims;
					exitActor= new Actor();
					exitActor.model= model;
				}
				return;
			case 33:
				currentAnims = Resources.loadAnims(15363);
				return;
			case 34:
				currentAnims = Resources.loadAnims(15365);
				return;
			case 35:
				currentAnims = Resources.loadAnims(7179);
				return;
			default:
		}
	}
	
	// Places one entity of the given type, reading its extra parameters from the level data.
	public final void placeEntity(int type, int x, int y) {
		// Each case must keep its readBits calls in this order. Every call takes the next field of
		// the record, so swapping two calls shifts every later value into the wrong slot.
		switch(type) {
			case 1:
				{
					AnimSet animSet= currentAnims[readBits(1)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					// Obstacle rows hold left, top, width and height in [0]..[3] and a kind in
					// [4]. The kinds are 0 for plain sprites, 1 for the gate, 2 for type 35, 3 for
					// barriers, 4 for type 29 and 5 for type 28. Kinds 1 to 4 also store a read
					// parameter in [5].
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 2:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					turrets[turretCount]= new short[14];
					turrets[turretCount][1]= (short)(x + 0);
					turrets[turretCount][2]= (short)(y + 0);
					turrets[turretCount][3]= (short)1;
					// Parameters arrive in the order [4], [8], [6], [7], [13], not in index order.
					// [0] and [11] are never written here and stay 0.
					turrets[turretCount][4]= (short)readBits(16);
					turrets[turretCount][8]= (short)readBits(16);
					turrets[turretCount][6]= (short)readBits(16);
					turrets[turretCount][7]= (short)readBits(16);
					turrets[turretCount][13]= (short)readBits(16);
					// [5] is the midpoint of [6] and [7]. When [6] >= [7], the sum is first
					// wrapped by 360: 300 and 60 give 360 % 360 / 2 = 0. In the other branch, 30
					// and 90 give 60.
					if(turrets[turretCount][6] >= turrets[turretCount][7])
						turrets[turretCount][5]= (short)((Math.abs(turrets[turretCount][6] + turrets[turretCount][7])) % 360 / 2);
					else
						turrets[turretCount][5]= (short)(Math.abs(turrets[turretCount][6] + turrets[turretCount][7]) / 2);
					turrets[turretCount][9]= (short)0;
					turrets[turretCount][10]= (short)0;
					turrets[turretCount][12]= (short)0;
				}
				turretCount += 1;
				return;
			case 3:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					// Types 3 to 7, 10 and 34 add a sprite but no obstacle row.
					++placedCount;
				}
				return;
			case 4:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
				}
				return;
			case 5:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
				}
				return;
			case 6:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
				}
				return;
			case 7:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
				}
				return;
			case 8:
				{
					AnimSet animSet= currentAnims[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 9:
				{
					AnimSet animSet= currentAnims[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 10:
				{
					AnimSet animSet= currentAnims[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
				}
				return;
			case 11:
				// Coordinates are stored as short, so positions must lie within -32768..32767 or
				// they wrap.
				playerStartFrame= readBits(1);
				playerActor.setAnimation(playerStartFrame);
				playerStartX= (short)x;
				playerStartY= (short)y;
				playerState= 2;
				return;
			case 12:
				readBits(1);
				markers[markerCount]= new short[5];
				markers[markerCount][1]= (short)x;
				markers[markerCount][2]= (short)y;
				markers[markerCount][0]= (short)readBits(3);
				markers[markerCount][4]= (short)readBits(16);
				switch(markers[markerCount][0]) {
					case 0:
						markers[markerCount][3]= (short)0;
						break;
					case 1:
						markers[markerCount][3]= (short)0;
						break;
					case 2:
						markers[markerCount][3]= (short)2;
						break;
					case 3:
						markers[markerCount][3]= (short)2;
						break;
					case 4:
						markers[markerCount][3]= (short)3;
						break;
					case 5:
						markers[markerCount][3]= (short)3;
						break;
					case 6:
						// A later marker of kind 6 or 7 overwrites specialMarkerIndex, so only the
						// last one placed is kept. Kinds outside 0..7 leave [3] at 0.
						specialMarkerIndex= markerCount;
						markers[markerCount][3]= (short)6;
						break;
					case 7:
						specialMarkerIndex= markerCount;
						markers[markerCount][3]= (short)6;
						break;
				}
				markerCount += 1;
				return;
			case 13:
				{
					AnimSet animSet= currentAnims[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 14:
				movers[moverCount]= new short[14];
				movers[moverCount][1]= (short)x;
				movers[moverCount][2]= (short)y;
				// Movers read [0], then [3], [4], [8], [9], [11]. [5]..[7] are cleared explicitly,
				// and [10], [12] and [13] stay 0.
				movers[moverCount][0]= (short)readBits(3);
				movers[moverCount][3]= (short)readBits(16);
				movers[moverCount][4]= (short)readBits(16);
				movers[moverCount][8]= (short)readBits(16);
				movers[moverCount][9]= (short)readBits(16);
				movers[moverCount][11]= (short)readBits(16);
				movers[moverCount][5]= (short)0;
				movers[moverCount][6]= (short)0;
				movers[moverCount][7]= (short)0;
				moverCount += 1;
				return;
			case 15:
				readBits(0);
				gateActor.setAnimation(0);
				gateActor.x= (short)x;
				gateActor.y= (short)y;
				// The gate box starts at the placement point itself, without the sprite offset the
				// other obstacles add. Its size comes from getWidth(0) and getHeight(0).
				obstacles[obstacleCount][0]= (short)x;
				obstacles[obstacleCount][1]= (short)y;
				obstacles[obstacleCount][2]= (short)gateActor.getWidth(0);
				obstacles[obstacleCount][3]= (short)gateActor.getHeight(0);
				obstacles[obstacleCount][4]= 1;
				obstacles[obstacleCount][5]= (short)readBits(16);
				obstacleCount += 1;
				return;
			case 16:
				triggers[triggerCount]= new short[5];
				triggers[triggerCount][4]= (short)readBits(2);
				triggers[triggerCount][0]= (short)readBits(16);
				triggers[triggerCount][1]= (short)readBits(16);
				triggers[triggerCount][2]= (short)x;
				triggers[triggerCount][3]= (short)y;
				// triggerGroupCount ends as one more than the highest group id seen in [1]. Groups
				// 0 and 3 give 4, even though 1 and 2 are unused.
				if(triggerGroupCount <= triggers[triggerCount][1])
					triggerGroupCount= triggers[triggerCount][1] + 1;
				triggerCount += 1;
				return;
			case 17:
				enemies[enemyCount]= new short[8];
				enemies[enemyCount][0]= (short)readBits(4);
				// The stored position is the placement point minus two read offsets.
				enemies[enemyCount][1]= (short)(x - readBits(16));
				enemies[enemyCount][2]= (short)(y - readBits(16));
				enemies[enemyCount][3]= (short)readBits(16);
				enemies[enemyCount][4]= (short)readBits(16);
				enemies[enemyCount][6]= (short)readBits(16);
				// Kind 11 starts with [5] = 2; every other kind starts at 0.
				if(enemies[enemyCount][0] == 11)
					enemies[enemyCount][5]= (short)2;
				else
					enemies[enemyCount][5]= (short)0;
				enemyCount += 1;
				return;
			case 18:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 19:
				{
					AnimSet animSet= currentAnims[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 20:
				{
					AnimSet animSet= currentAnims[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 21:
				sentries[sentryCount]= new short[20];
				sentries[sentryCount][0]= (short)x;
				sentries[sentryCount][1]= (short)y;
				sentries[sentryCount][2]= (short)readBits(5);
				sentries[sentryCount][4]= (short)readBits(16);
				sentries[sentryCount][7]= (short)readBits(16);
				sentries[sentryCount][8]= (short)readBits(16);
				sentries[sentryCount][9]= (short)readBits(16);
				sentries[sentryCount][11]= (short)readBits(16);
				sentries[sentryCount][18]= (short)readBits(16);
				sentries[sentryCount][19]= (short)readBits(16);
				sentries[sentryCount][10]= (short)0;
				sentries[sentryCount][17]= (short)0;
				// [16] is [2] / 4, and the next switch sets [3] to [2] % 4, so [2] must be 0..19.
				// For example, 14 gives [16] = 3 and [3] = 2. Any other value leaves [3], [5], [6]
				// and [16] at 0.
				switch(sentries[sentryCount][2]) {
					case 0:
					case 1:
					case 2:
					case 3:
						sentries[sentryCount][16]= (short)0;
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						sentries[sentryCount][16]= (short)1;
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						sentries[sentryCount][16]= (short)2;
						break;
					case 12:
					case 13:
					case 14:
					case 15:
						sentries[sentryCount][16]= (short)3;
						break;
					case 16:
					case 17:
					case 18:
					case 19:
						sentries[sentryCount][16]= (short)4;
						break;
				}
				// The facing direction decides the centre of the view arc, which spans [4] degrees.
				switch(sentries[sentryCount][2]) {
					case 0:
					case 4:
					case 8:
					case 12:
					case 16:
						sentries[sentryCount][3]= (short)0;
						sentries[sentryCount][5]= (short)(90 - sentries[sentryCount][4] / 2);
						sentries[sentryCount][6]= (short)(90 + sentries[sentryCount][4] / 2);
						break;
					case 1:
					case 5:
					case 9:
					case 13:
					case 17:
						sentries[sentryCount][3]= (short)1;
						sentries[sentryCount][5]= (short)(270 - sentries[sentryCount][4] / 2);
						sentries[sentryCount][6]= (short)(270 + sentries[sentryCount][4] / 2);
						break;
					case 2:
					case 6:
					case 10:
					case 14:
					case 18:
						sentries[sentryCount][3]= (short)2;
						sentries[sentryCount][5]= (short)(180 - sentries[sentryCount][4] / 2);
						sentries[sentryCount][6]= (short)(180 + sentries[sentryCount][4] / 2);
						break;
					case 3:
					case 7:
					case 11:
					case 15:
					case 19:
						sentries[sentryCount][3]= (short)3;
						// This facing wraps through 0. A 60-degree arc gives [5] = 330 and [6] =
						// 30, so here [5] > [6], unlike the other facings.
						sentries[sentryCount][5]= (short)(360 - sentries[sentryCount][4] / 2);
						sentries[sentryCount][6]= (short)(0 + sentries[sentryCount][4] / 2);
						break;
				}
				sentries[sentryCount][13]= (short)0;
				sentries[sentryCount][14]= (short)0;
				sentries[sentryCount][15]= (short)0;
				sentries[sentryCount][12]= (short)0;
				sentryCount++;
				return;
			case 22:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 23:
				{
					AnimSet animSet= currentAnims[readBits(1)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 24:
				new StringBuffer("0 switch bits ").append(readBits(0)).toString();
				switchActors[switchCount].setAnimation(0);
				switchActors[switchCount].x= (short)x;
				switchActors[switchCount].y= (short)y;
				switches[switchCount]= new short[5];
				switches[switchCount][0]= (short)readBits(3);
				switches[switchCount][1]= (short)readBits(16);
				switches[switchCount][2]= (short)x;
				switches[switchCount][3]= (short)y;
				switches[switchCount][4]= (short)0;
				switchCount += 1;
				return;
			case 25:
				{
					AnimSet animSet= currentAnims[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 26:
				{
					AnimSet animSet= currentAnims[readBits(2)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 27:
				barrierActors[obstacleCount].setAnimation((short)readBits(4));
				barrierActors[obstacleCount].x= (short)x;
				barrierActors[obstacleCount].y= (short)y;
				obstacles[obstacleCount][0]= (short)x;
				obstacles[obstacleCount][1]= (short)y;
				obstacles[obstacleCount][2]= (short)barrierActors[obstacleCount].getWidth(0);
				obstacles[obstacleCount][3]= (short)barrierActors[obstacleCount].getHeight(0);
				obstacles[obstacleCount][4]= 3;
				obstacles[obstacleCount][5]= (short)readBits(16);
				obstacleCount += 1;
				break;
			case 28:
				{
					AnimSet animSet= currentAnims[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 5;
					obstacleCount += 1;
				}
				return;
			case 29:
				{
					AnimSet animSet= currentAnims[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					// Unlike the other sprite obstacles, this one takes fullWidth and fullHeight
					// for its bounds.
					obstacles[obstacleCount][2]= animSet.fullWidth;
					obstacles[obstacleCount][3]= animSet.fullHeight;
					obstacles[obstacleCount][4]= 4;
					obstacles[obstacleCount][5]= (short)readBits(16);
					obstacleCount += 1;
				}
				return;
			case 30:
				{
					AnimSet animSet= currentAnims[readBits(1)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 31:
				{
					// [0] is the pickup kind and indexes pickupAnims, so it must be below
					// pickupAnims.length. Width and height are copied once from that animation.
					pickups[pickupCount]= new short[5];
					pickups[pickupCount][0]= (short)readBits(3);
					AnimSet animSet= pickupAnims[pickups[pickupCount][0]];
					pickups[pickupCount][1]= (short)x;
					pickups[pickupCount][2]= (short)y;
					pickups[pickupCount][3]= animSet.width;
					pickups[pickupCount][4]= animSet.height;
					pickupCount += 1;
				}
				return;
			case 32:
				exitActor.setAnimation(readBits(4));
				exitX= (short)x;
				exitY= (short)y;
				return;
			case 33:
				{
					AnimSet animSet= currentAnims[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 34:
				{
					AnimSet animSet= currentAnims[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
				}
				return;
			case 35:
				{
					AnimSet animSet= currentAnims[readBits(1)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 2;
					obstacles[obstacleCount][5]= (short)readBits(16);
					obstacleCount += 1;
				}
				return;
		}
	}
	
	// Centres the view on the focus point, clamped to the map bounds.
	private void updateCameraScroll() {
		// 120 is half the 240-pixel view width, so the focus is centred horizontally and sits 200
		// pixels below the top of the view.
		int scrollX= focusX - 120;
		int scrollY= focusY - 200;
		scrollX= Math.max(0, Math.min(scrollX, tileWidth * mapColumns - 240));
		// The vertical limit is the map height minus 368, the same 368 that caps the camera
		// height. A shorter map gives a negative limit, and Math.max turns it into 0. For example,
		// 20 rows of 16 px is 320 px, giving a limit of -48, so scrollY stays 0. A map narrower
		// than 240 px is pinned to 0 horizontally the same way.
		scrollY= Math.max(0, Math.min(scrollY, tileHeight * mapRows - 400 + 32));
		this.camera.scrollTo(scrollX, scrollY);
	}
	
	// Returns value * cos(angle) using the fixed-point table scaled by 10000.
	private static int scaledCos(int value, int angle) {
		if(angle >= 360)
			angle %= 360;
		// Java's % keeps the sign of the dividend, so negative angles need this second step. For
		// example, -30 becomes 360 + (-30) = 330, and -360 becomes 360 + 0 = 360, which the last
		// branch reads at index 90.
		if(angle < 0)
			angle= 360 + angle % 360;
		// Each quadrant is folded onto table indices 0..90 through cos(a) = sin(90 - a) and its
		// mirrors. For example, 120 reads index 30 negated and 300 reads index 30. The product
		// value * entry must fit in an int, so with entries up to 10000, |value| must stay under
		// about 214748. The division truncates toward zero.
		if(angle <= 90)
			return (value * SINE_TABLE[90 - angle]) / 10000;
		else if(angle > 90 && angle <= 180)
			return (value * -SINE_TABLE[angle - 90]) / 10000;
		else if(angle > 180 && angle <= 270)
			return (value * -SINE_TABLE[270 - angle]) / 10000;
		else if(angle > 270 && angle <= 360)
			return (value * SINE_TABLE[angle - 270]) / 10000;
		else return 0;
	}
}
