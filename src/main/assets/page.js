function fill(c, s) { var e = document.getElementsByClassName(c); for (var i = 0; i < e.length; i++) e[i].textContent = s; }
function setCompany(s) { fill('company', s); }
function textModify(s) { fill('app', s); }
function setVipContent(s) { fill('vip', s); }
function setNotice(s) { fill('notice', s); }
function setQQ(s) { fill('qq', s); }
