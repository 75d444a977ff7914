// eform4 offline client script (placeholder)
