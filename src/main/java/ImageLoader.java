/*
 * Loads PNG resources from the JAR into the Image fields that the rest of the game reads. The
 * constructor loads the map, three light frames, the right/wrong marks and the dice form straight
 * away. Every other image is loaded only when its own load method is called, and each call
 * replaces its field. Several methods load one strip image and cut it into equal cells with
 * createImage(source, x, y, w, h, TRANS_NONE). A failure is printed and caught, and the affected
 * field keeps whatever was assigned before the step that failed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ImageLoader {
	Image upUpImage=null;
	Image dodoImage=null;
	Image mapImage=null;
	Image testImage=null;
	Image answerProblemImages[];
	Image indexDigitImages[] = null;
	Image playerGridImages[][] = null;
	Image playerImages[] = null;
	Image teacherImages[] = null;
	Image diceFormImage = null;
	Image diceImages[] = null;
	Image lightImages[] = null;
	Image wordImages[] = null;
	Image rightWrongImages[] = null;
	public ImageLoader() {
		
		// One try block covers every load, so the first failure skips the rest. For example, if
		// Light1.png is missing, lightImages[1] and lightImages[2] stay null, and rightWrongImages
		// and diceFormImage are never loaded.
		try {
			// 加载地图
			mapImage = Image.createImage("/image/map.png");
			
			System.out.println("地图加载成功!");
			
			//加载动画图片
			lightImages = new Image[3];
			lightImages[0] = Image.createImage("/image/Light0.png");
			lightImages[1] = Image.createImage("/image/Light1.png");
			lightImages[2] = Image.createImage("/image/Light2.png");

			// 加载正确错误图
			rightWrongImages = new Image[2];
			rightWrongImages[0] = Image.createImage("/image/right.png");
			rightWrongImages[1] = Image.createImage("/image/wrong.png");
			
			diceFormImage = Image.createImage("/image/diceform.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public final void loadIndexImages() {
		try {
			Image tmp = Image.createImage("/image/index.png");
			// The array is created only after index.png loads, so a failed load leaves the earlier
			// indexDigitImages untouched.
			indexDigitImages = new Image[10];
			for (int i = 0; i < 10; i++) {
				// Cell i is 10 by 11 pixels, cut from x = i*10 (cell 7 starts at x=70). The strip
				// must therefore be at least 100 pixels wide and 11 high.
				indexDigitImages[i] = Image.createImage(tmp, i * 10, 0, 10, 11,
						Sprite.TRANS_NONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public final void loadUpUpImage(){
		try {
			// Only IOException is caught here, so any other exception from createImage reaches the
			// caller.
			upUpImage =Image.createImage("/image/upup.png");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		
	}

    public final void loadTestImage(){
		
		try {
			testImage =Image.createImage("/image/test.png");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		
	}    
	public final void loadDodoImage(){
		
		try {
			dodoImage =Image.createImage("/image/dodo.png");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		
	}
	
	// 加载骰子图片
	public final void loadDiceImages() {
		try {
			Image tmp = Image.createImage("/image/dice.png");
			diceImages = new Image[8];//8个
			
			for (int i = 0; i < 8; i++) {
				// Frame i is the 16 by 16 cell at x = i*16, so dice.png needs a width of at least
				// 128 pixels.
				diceImages[i] = Image.createImage(tmp, i * 16, 0, 16, 16,
						Sprite.TRANS_NONE);
			}
			System.out.println("骰子加载成功");
		} catch (Exception e) {
			System.out.println("骰子加载错误!\n"+e);
		}
		
	}

	// 加载老师图片
	public final void loadTeacherImages(int index) {
		try {
			Image tmp = Image.createImage("/image/teacher.png");
			teacherImages = new Image[3];
			for (int i = 0; i < 3; i++) {
				// index picks the row at y = (index-1)*32, so index 1 is the top row. index 0
				// would give y = -32, which createImage rejects with an exception that the catch
				// below prints. Each row supplies three 32 by 32 cells.
				teacherImages[i] = Image.createImage(tmp, i * 32, (index - 1)
						* 32, 32, 32, Sprite.TRANS_NONE);
			}
			System.out.println("老师图片加载成功");
		} catch (Exception e) {
			System.out.println("老师图片加载错误!\n"+e);
		}
		// Requests a collection so that the strip image and any array replaced above can be
		// reclaimed.
		System.gc();
	}

	// 加载角色图片
	public final void loadPlayerImages() {
		try {
			Image tmp = Image.createImage("/image/Bplayer.png");
			playerImages = new Image[3];
			for (int i = 0; i < 3; i++) {
				// Three 40 by 90 frames are cut side by side from the top of Bplayer.png.
				playerImages[i] = Image.createImage(tmp, i * 40, 0, 40, 90,
						Sprite.TRANS_NONE);
			}
			System.out.println("角色加载成功! bin go");
		} catch (Exception e) {
			System.out.println("玩家图片加载错误!\n"+e);
		}
		System.gc();
	}
	// 加载角色图片
		public final void loadPlayerGrid(){
	         int NUM_MODE = 3;
	         int RUN_DIR = 4;
			Image[] tmpImages = new Image[NUM_MODE * RUN_DIR];
			Image tmpt;
			try{
				tmpt = Image.createImage("/image/player.png");
				for (int i = 0; i< tmpImages.length; i++) {
					// Cell i lies at column i%3 and row i/3 of a grid of 16 by 32 cells. For
					// example, i=7 gives x=16 and y=64.
					tmpImages[i] = Image.createImage(tmpt, i % NUM_MODE * 16, i / NUM_MODE * 32, 16, 32, Sprite.TRANS_NONE);
				}
				
                // Row d of the result is a four-step cycle built from sheet row d: frames 3d,
                // 3d+1, 3d, 3d+2, so the first frame appears between the other two.
                playerGridImages = new Image[RUN_DIR][RUN_DIR];
                
                playerGridImages[0][0] = tmpImages[0];
                playerGridImages[0][1] = tmpImages[1];
                playerGridImages[0][2] = tmpImages[0];
                playerGridImages[0][3] = tmpImages[2];
                
                playerGridImages[1][0] = tmpImages[3];
                playerGridImages[1][1] = tmpImages[4];
                playerGridImages[1][2] = tmpImages[3];
                playerGridImages[1][3] = tmpImages[5];
                
                
                playerGridImages[2][0] = tmpImages[6];
                playerGridImages[2][1] = tmpImages[7];
                playerGridImages[2][2] = tmpImages[6];
                playerGridImages[2][3] = tmpImages[8];
                
                playerGridImages[3][0] = tmpImages[9];
                playerGridImages[3][1] = tmpImages[10];
                playerGridImages[3][2] = tmpImages[9];
                playerGridImages[3][3] = tmpImages[11];
                
				// Clears only the temporary array. playerGridImages still refers to the same Image
				// objects, so they stay loaded.
				for (int i = 0; i < tmpImages.length; i++) {
					tmpImages[i] = null;
				}
			
	     		System.gc();
				System.out.println("角色加载成功!");
			}catch(Exception e){
				System.out.println("玩家图片加载错误!\n"+e);
			}
			System.gc();
		}

	public final void loadBorderImages(){
		try{
			answerProblemImages=new Image[2];
			answerProblemImages[0] = Image.createImage("/image/answer.png");
			answerProblemImages[1] = Image.createImage("/image/problem.png");
			System.out.println("显示边框!"+answerProblemImages.length);
		}
		catch(Exception e){
			System.out.println("加载边框错误\n"+e);
		}
	}
	public final void loadWordImages(){
		
		try{
            wordImages=new Image[9];
            for(int i=0;i<9;i++){
        	// Loads /image/word/0.png through /image/word/8.png into the slot with the same index.
        	wordImages[i]=Image.createImage("/image/word/"+i+".png");
            }
            System.out.println("文字加载成功");
		}catch(Exception e){
			System.out.println("Word error!!\n"+e);
		}
	}
}
