package jp.ac.selnovo.s1041154.kfa;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

public final class KfAlpha extends Frame implements Runnable{
    /* 通信 */
    NetSyncronizer netSyncronizer;
    /* BGM */
    BGMPlayer bgmPlayer;
    /* 入力情報 */
    Input[] input;

    /* キャラクタ */
    Chara[] chara;
    /* キャラクタ情報 */
    CharaFile[] charaFile;
    /* キャラクタ選択ボイス */
    AlphaClip[] selectClip;
    /* システム画面要素 */
    SystemSprite systemSprite;
    /* charaFile, chara, input, bgm のロードやインスタンス化 */
    volatile Thread[][] tmpThreadArray;
    volatile Thread tmpThread;
    /* ゲーム状態*/
    volatile int gameState;

    /* 仮想スクリーン */
    VolatileImage offSrn;
    /* 仮想スクリーンのグラフィック オブジェクト キャラ作成処理、題字表示にも利用 */
    Graphics2D[] offGraphics;
    /* コマンドリスト */
    String[][] commandStr;

    /* 色選択 */
    int[] colorNum;
    int[] colorNumHistory;

    /* タイトルモード1用 */
    int enemycount;
    /* プレイヤーごとの敵フラグ */
    boolean[] isEnemy;


    StageData stageData;

    private final void charaLoad(){

        if(chara[0]!=null && chara[1]!=null){
            disposeChara(0);
            disposeChara(1);
        }

        /* ネットワーク対戦時の自分の番号 スタンドアロンでは-1 */
        final NetSyncronizer syncronizer = netSyncronizer;
        int comClnNo = syncronizer==null?-1:syncronizer.isServerHost()?0:1;
        FaceData[] faceData = new FaceData[2];

        if(comClnNo==-1){
            /* スタンドアロン */
            commandStr[0] = isEnemy[0]?null:charaFile[0].getCommandStr(colorNum[0]);
            commandStr[1] = isEnemy[1]?null:charaFile[1].getCommandStr(colorNum[1]);
            faceData[0] = charaFile[0].getFaceData(colorNum[0]);
            faceData[1] = charaFile[1].getFaceData(colorNum[1]);

        }else{
            /* ネットワーク対戦 */
            /*自分の情報を送信*/
            commandStr[comClnNo] = charaFile[comClnNo].getCommandStr(colorNum[comClnNo]);
            faceData[comClnNo] = charaFile[comClnNo].getFaceData(colorNum[comClnNo]);
            syncronizer.pushObj(commandStr[comClnNo]);
            syncronizer.pushObj(faceData[comClnNo]);
            syncronizer.startSync();
            int frameCount = 0;
            /*相手の情報を受信*/
            Font font = new Font("monospace",Font.PLAIN,9);
            BufferedImage srn[] = new BufferedImage[4];
            srn[0] = createStringImage("Waiting .",12,font);
            srn[1] = createStringImage("Waiting . .",12,font);
            srn[2] = createStringImage("Waiting . . .",12,font);
            srn[3] = createStringImage("Waiting . . . .",12,font);
            final int posx = 320-srn[3].getWidth() - srn[3].getHeight();
            final int posy = 240-srn[3].getHeight()*3/2;

            offGraphics[0].setColor(Color.black);
            while(gameState==3&&!syncronizer.checkSync(false)){
                offGraphics[0].fillRect(0,0,320,240);
                offGraphics[0].drawImage(srn[++frameCount/15&3], posx, posy, null);
                sleep(); drawScreen();
            }
            if(syncronizer.checkError()){
                gameState = 2;
                return;
            }
            faceData[1-comClnNo] = (FaceData)syncronizer.popObj();
            commandStr[1-comClnNo] = (String[])syncronizer.popObj();
        }

        systemSprite.setAlive(true, 180);
        if(0<=enemycount && isEnemy[0]!=isEnemy[1] ){
            SystemObj.battleNum = enemycount + 1;
            systemSprite.setAlive(true, 151);
        }else{
            SystemObj.battleNum = -1;
        }

                                        /*画面要素を追加*/
        PaintObj tmp = new PaintObj();
        PaintObj paintObj = tmp;
        int maxPaintObj = systemSprite.getMaxPaintObj();
        while(0<maxPaintObj--){
            paintObj.next = new PaintObj();
            paintObj = paintObj.next;
        }




        systemSprite.setFaceData(faceData[0], 0);
        systemSprite.setFaceData(faceData[1], 1);
        if(0<=enemycount && isEnemy[0] && !isEnemy[1]){
            systemSprite.setEnemyFaceData(
                charaFile[0].getFaceData(colorNumHistory[enemycount]), enemycount);
            systemSprite.setAlive(true, 160);
        }else{
            systemSprite.setAlive(true, 170);
        }
        if(0<=enemycount && isEnemy[1] && !isEnemy[0]){
            systemSprite.setEnemyFaceData(
                charaFile[1].getFaceData(colorNumHistory[enemycount]), enemycount);
            systemSprite.setAlive(true, 161);
        }else{
            systemSprite.setAlive(true, 171);
        }

        if(isEnemy[0]==isEnemy[1]){
            setIconImage(SystemSprite.faceicon[0]);
        }else if(!isEnemy[0]){
            setIconImage(SystemSprite.faceicon[0]);
        }else if(!isEnemy[1]){
            setIconImage(SystemSprite.faceicon[1]);
        }

        if(tmpThreadArray[0][0]!=null){
            Thread thread = tmpThreadArray[0][0];
            tmpThreadArray[0][0]=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }

        if(tmpThreadArray[0][1]!=null){
            Thread thread = tmpThreadArray[0][1];
            tmpThreadArray[0][1]=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }


        if(tmpThreadArray[1][0]!=null){
            Thread thread = tmpThreadArray[1][0];
            tmpThreadArray[1][0]=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }

        if(tmpThreadArray[1][1]!=null){
            Thread thread = tmpThreadArray[1][1];
            tmpThreadArray[1][1]=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }

        if(tmpThread!=null){
            Thread thread = tmpThread;
            tmpThread=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }




        (tmpThread = new Thread(){
            public void run(){
                Thread thread = Thread.currentThread();
                if(comClnNo!=-1){
                    stageData = comClnNo==0?null:
                        charaFile[comClnNo].getStage();
                    chara[comClnNo] = charaFile[comClnNo].getChara(
                                                comClnNo, colorNum[comClnNo]);
                    syncronizer.pushObj(stageData);
                    syncronizer.pushObj(chara[comClnNo]);
                    try{
                        syncronizer.startSync();
                        syncronizer.checkSync(true);
                        chara[1-comClnNo] = (Chara)syncronizer.popObj();
                        if(comClnNo==0){
                            stageData = (StageData)syncronizer.popObj();
                            if(stageData!=null)
                                stageData.init();
                        }
                    }catch(Exception e){
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                        stageData = null;
                    }
                    if(syncronizer.checkError() || stageData==null ||
                                            chara[0]==null || chara[1] == null ){
                        charaFile[1] = charaFile[0] = null;
                        chara[1] = chara[0] = null;
                        gameState = 2;

                        return;
                    }
                }else{
                    for(int i=0;i<2;++i)
                    while(tmpThread==thread && chara[i]==null) {
                        Chara tmpChara = charaFile[i].getChara(i, colorNum[i]);
                        if(tmpChara==null){
                            if(tmpThread!=thread){
                                return;
                            }else if(isEnemy[i]&& enemycount!=-1){
                                /* 読み込めなかった敵キャラは別のキャラに差し替える */
                                setRandomCharaFile(i);
                                systemSprite.setFaceData(
                                    charaFile[i].getFaceData(colorNum[i]), i);
                                systemSprite.setEnemyFaceData(
                                    charaFile[i].getFaceData(colorNumHistory[enemycount]), enemycount);
                            }else{
                                chara[i]= null;
                                charaFile[i] =null;
                                gameState = enemycount<-2?0:2;

                                return;
                            }
                        }else if(tmpThread==thread){
                            chara[i] = tmpChara;
                        }
                    }


                }
            }
        }).start();

        ClipPlayer[] selectVoice = new ClipPlayer[2];
        bgmPlayer.stop();
        if(enemycount!=-2){
            bgmPlayer.play(CharaFile.getSkinBGMFiles(3),true);
        }



        if(0<=enemycount && isEnemy[0]!=isEnemy[1]){
            if(isEnemy[0]){
                        /*キャラクタの選択ボイス設定*/
                if(selectClip[0]==null){
                    selectClip[0] = charaFile[0].getSelectClip(colorNum[0]);
                }
                if(selectClip[0]!=null)
                    selectVoice[0] = selectClip[0].play();
            }else{
                if(selectClip[1]==null){
                    selectClip[1] = charaFile[1].getSelectClip(colorNum[1]);
                }
                if(selectClip[1]!=null)
                    selectVoice[1] = selectClip[1].play();
            }
        }

        /*イベントループ*/
        boolean keyflag = false;
        while(true){
            /*キーチェック*/
            if(gameState==3 &&  systemSprite.isArrived(180)){
                updateInput();
                for(int i=0;i<2;++i)
                    if( isEnemy[i] && 0 <= enemycount ){
                        if(input[i].getButtonflag()!=0){
                            gameState=5;
                            break;
                        }
                    }else{
                        if(!keyflag && input[i].getButtonflag()!=0){
                            keyflag=true;
                        }
                    }
            }
            if(gameState==3 &&chara[0]!=null && chara[1]!=null && (keyflag ||
                (!bgmPlayer.isPlaying() &&
                 ((selectVoice[0]==null || !selectVoice[0].isPlaying()) &&
                  (selectVoice[1]==null || !selectVoice[1].isPlaying())) &&

                (systemSprite.isArrived(180)) &&
                (systemSprite.isArrived(150)) &&
                (systemSprite.isArrived(160)) &&
                (systemSprite.isArrived(161)) &&
                (systemSprite.isArrived(170)) &&
                (systemSprite.isArrived(171)) )
            )){

                gameState = 4;
                /*画面要素の初期化*/
                systemSprite.setBackScreen(offSrn);
                systemSprite.setAlive(true, 181);
            }

            /*画面要素の描画*/
            systemSprite.setPaintObj(tmp);
            PaintObj paintObj2 = tmp.next;
            while(paintObj2!=null){
                /* 一つずつ描画してクリアする */
                paintObj2.draw(offSrn, offGraphics,0);
                paintObj2.clear();
                paintObj2 = paintObj2.next ;

            }
            sleep();drawScreen();
            if(gameState==3 ||  !systemSprite.isArrived(181)){
                continue;
            }

            break;
        }
        tmpThread = null;
        if(selectClip[0]!=null){
            selectClip[0].stop();
            selectClip[0]=null;
        }
        if(selectClip[1]!=null){
            selectClip[1].stop();
            selectClip[1]=null;
        }

        if(netSyncronizer==null)
            KFutil.setRandom();
        if(netSyncronizer!=null){
            syncronizer.startSync();
            syncronizer.checkSync(true);
        }
    }

}
